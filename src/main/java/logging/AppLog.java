package logging;

import android.util.Log;

/**
 * The app's log lines, written to logcat.
 */
public final class AppLog {
    private AppLog() {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void logMessage(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }
}
