package unnamed;

public final class th1 {
    public static String i(String a, String b, String c) {
        return a + b + c;
    }

    public static String f(int n, String s) {
        return s + n;
    }
}
