package unnamed;

import android.util.Log;

public final class di0 {
    public static void n(String msg) {
        Log.w("NativeBle", msg);
    }
}
