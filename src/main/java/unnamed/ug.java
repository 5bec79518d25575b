package unnamed;

import kotlin.collections.CollectionsKt;

public final class ug {
    public static int R(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
