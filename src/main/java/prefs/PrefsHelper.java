/*
 * Every getter and writer ends in getSharedPrefs, which opens a private file through the
 * application instance; getPrefs, getPreferences and the like are aliases with no other behaviour.
 * Writers use apply(), which changes the in-memory values at once and saves to disk in the
 * background. Each writer call opens its own editor.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.android.BaseApplication;

/**
 * The app's private preference files, opened by name through the application context.
 */
public final class PrefsHelper {
    private PrefsHelper() {
    }

    /**
     * Needs the application instance to exist. The same name always reaches the same file, so a
     * store opened here shares data with Context.getSharedPreferences under that name.
     */
    public static SharedPreferences getSharedPrefs(String name) {
        return BaseApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences(String name) {
        return getSharedPrefs(name);
    }

    public static SharedPreferences getPrefs(String name) {
        return getSharedPrefs(name);
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return getSharedPrefs(name);
    }

    public static SharedPreferences getPrivatePreferences(String name) {
        return getSharedPrefs(name);
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void putString(String name, String key, String value) {
        putString(getSharedPrefs(name), key, value);
    }

    public static void writeString(SharedPreferences prefs, String key, String value) {
        putString(prefs, key, value);
    }

    public static void putLong(SharedPreferences prefs, String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static void putLong(String name, String key, long value) {
        putLong(getSharedPrefs(name), key, value);
    }

    public static void putInt(String name, String key, int value) {
        getSharedPrefs(name).edit().putInt(key, value).apply();
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void removeKey(String name, String key) {
        removeKeys(getSharedPrefs(name), key);
    }

    /**
     * All removals go into one editor and one apply, so they land together; with no keys, the
     * apply has nothing to write.
     */
    public static void removeKeys(SharedPreferences prefs, String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
