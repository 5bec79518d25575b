package unnamed;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class kf {
    public static final Charset b = Charsets.UTF_8;
}
