package unnamed;

import kotlin.text.StringsKt;

public final class il1 {
    public static boolean q0(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static String u0(String s, CharSequence prefix) {
        return StringsKt.removePrefix(s, prefix);
    }

    public static CharSequence C0(CharSequence s) {
        return StringsKt.trim(s);
    }
}
