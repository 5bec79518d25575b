package unnamed;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class sg {
    public static byte[] m0(Collection<Byte> bytes) {
        return CollectionsKt.toByteArray(bytes);
    }
}
