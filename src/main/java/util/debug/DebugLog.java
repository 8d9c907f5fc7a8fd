package util.debug;

public final class DebugLog {
    public static boolean enabled = true;
    private static boolean logEnabled = true;

    /**
     * Throws only when enabled is true; with enabled false a failed condition is silently ignored.
     * The failure is an unchecked exception, so callers that catch Exception see it.
     */
    public static final void assertTrue(boolean condition) {
        if (enabled && !condition) {
            String message = "Assertion failed!";
            report(message);
            throw new IllegalStateException(message);
        }
    }

    public static void check(boolean condition) {
        assertTrue(condition);
    }

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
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

    public static void log(int priority, String tag, String message) {
        log(tag + ": ", message);
    }

    /** One step of a data sync: what happened to the key and its value. */
    public static void log(String tag, String event, String key, String value) {
        log(tag + " " + event + " ", key + "=" + value);
    }
}
