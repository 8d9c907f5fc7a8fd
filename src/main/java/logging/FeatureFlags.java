/*
 * Every switch name is prefixed with "feature." and goes through isEnabled. The server settings
 * are read with System.getProperty under account.* names. The many look-alike accessors are
 * aliases that end in isEnabled, getBaseUrl or a property read. The three static flags are read
 * once, when the class is initialised, so a property set later changes isEnabled but not them. The
 * log methods end in Log.println.
 */
package logging;

import android.content.Context;
import android.util.Log;

/**
 * Build-time switches and the account server's settings. Each is read from a Java system property
 * (for example -Dfeature.logs=true or -Daccount.server=http://127.0.0.1:8431); unset switches are
 * off and the account server defaults to this machine.
 */
public final class FeatureFlags {
    public static final boolean testModeEnabled = isEnabled("test-mode");
    public static final boolean allowScreenCapture = isEnabled("screen-capture");
    public static final boolean enabled = isEnabled("connect-logs");

    private FeatureFlags() {
    }

    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case;
     * any other value, or none, gives false. For example, isEnabled("debug") reads feature.debug.
     */
    public static boolean isEnabled(String name) {
        return Boolean.getBoolean("feature." + name);
    }

    public static boolean hasFlag(String name) {
        return isEnabled(name);
    }

    public static boolean getBoolean(String name) {
        return isEnabled(name);
    }

    /** The account sign-in is off altogether. */
    public static boolean isDisabled() {
        return isEnabled("account-disabled");
    }

    public static boolean isDebugEnabled() {
        return isEnabled("debug");
    }

    public static boolean isTestingAllowed() {
        return isEnabled("testing");
    }

    public static void log(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void log(int priority, String tag, String message) {
        println(priority, tag, message);
    }

    public static void println(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** The account server's address, with no trailing slash. */
    public static String getBaseUrl() {
        return System.getProperty("account.server", "http://127.0.0.1:8431");
    }

    public static String getPrefix() {
        return getBaseUrl();
    }

    public static String getAuthBaseUrl() {
        // Built by plain concatenation on getBaseUrl, so the auth and login urls follow any change
        // to account.server.
        return getBaseUrl() + "/auth";
    }

    public static String getLoginUrl() {
        return getBaseUrl() + "/login";
    }

    public static String getApiKey() {
        return System.getProperty("account.apiKey", "");
    }

    public static String getApiKey(Context context) {
        return getApiKey();
    }

    public static String getSenderId() {
        return System.getProperty("account.senderId", "");
    }

    public static String getServerClientId() {
        return System.getProperty("account.serverClientId", "");
    }
}
