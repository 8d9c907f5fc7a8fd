/*
 * Each constant carries a final enabled field fixed to false by its initializer, so no flag can be
 * switched on at runtime.
 */
package app.debug;

/**
 * Switches for the debug logs of single parts of the app. All are off in this build.
 */
public enum DebugFlag {
    ACTIVITY_LIFECYCLE_LOGS,
    ANON_UTILS_LOGS,
    BROADCAST_RECEIVER_ERRORS,
    CONNECT_UI_LOGS,
    FENLEREL_CONNECT_LOGS,
    TRACE_UTILS_LOGS;

    public final boolean enabled = false;
}
