package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class fb0 {
    public static boolean g(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }
}
