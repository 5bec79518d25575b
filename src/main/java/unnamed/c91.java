package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class c91 {
    public static <T> List<T> u(T x) {
        return CollectionsKt.listOf(x);
    }
}
