/*
 * Only the file name is stored, and PrefsHelper is asked for the preferences on every call. So the
 * object is cheap to create and shares data with any other holder of the same name.
 */
package prefs;

import android.content.SharedPreferences;

/**
 * A named preferences file; GLOBAL is the app-wide one.
 */
public class AppPreferences {
    public static final AppPreferences GLOBAL = new AppPreferences("app_global_preferences");
    private final String name;

    public AppPreferences(String name) {
        this.name = name;
    }

    private SharedPreferences prefs() {
        return PrefsHelper.getPrefs(name);
    }

    /**
     * Pairs with putString: writing null removes the key, and a missing key reads as null, so null
     * round-trips.
     */
    public String getString(String key) {
        return prefs().getString(key, null);
    }

    /** A null value removes the key. */
    public void putString(String key, String value) {
        if (value == null)
            prefs().edit().remove(key).apply();
        else
            prefs().edit().putString(key, value).apply();
    }
}
