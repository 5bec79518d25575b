package unnamed;

import kotlin.text.CharsKt;

public final class dr0 {
    public static int g(int radix) {
        return CharsKt.checkRadix(radix);
    }
}
