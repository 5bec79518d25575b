package unnamed;

import kotlin.collections.ArraysKt;

public final class k8 {
    public static byte[] O(byte[] a, byte[] b) {
        return ArraysKt.plus(a, b);
    }

    public static byte[] H(byte[] a, int from, int to) {
        return ArraysKt.copyOfRange(a, from, to);
    }
}
