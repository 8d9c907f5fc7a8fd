/*
 * Thin static wrappers over android.util.Log: logMessage writes at DEBUG priority through log, and
 * logError passes the throwable so that its stack trace reaches logcat.
 */
package logging;

import android.util.Log;

/**
 * The app's log lines, written to logcat.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void logMessage(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
