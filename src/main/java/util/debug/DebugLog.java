package util.debug;

public final class DebugLog {
    public static boolean enabled = true;
    private static boolean logEnabled = true;

    /**
     * Throws only when enabled is true; with enabled false a failed condition is silently ignored.
     */
    public static final void assertTrue(boolean condition) {
        if (enabled && !condition) {
            String message = "Assertion failed!";
            report(message);
            throw new AssertionError();
        }
    }

    public static void report(String message) {
        // intentionally does nothing
    }

    /**
     * Prints only when both enabled and logEnabled are true.
     */
    public static void log(String string, String string2) {
        if (enabled && logEnabled)
            System.out.println(string + string2);
    }
}
