package unnamed;

import java.io.File;

import kotlin.io.FilesKt;

public final class xx {
    public static File N(File src, File dst) {
        return FilesKt.copyTo(src, dst, true, 8192);
    }
}
