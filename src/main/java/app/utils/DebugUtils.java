/*
 * Ties debug output to a live debugger rather than to a build flag.
 */
package app.utils;

public final class DebugUtils {
    private DebugUtils() {
    }

    /** Debug logging is on while a debugger is attached. */
    public static boolean isDebugMode() {
        return android.os.Debug.isDebuggerConnected();
    }
}
