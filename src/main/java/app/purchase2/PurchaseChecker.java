/*
 * Stores a single boolean flag in the default shared preferences; it starts false and, once check
 * sets it, nothing here clears it.
 */
package app.purchase2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers that the buy screen has been closed once; the partner-app offers wait for that.
 */
public final class PurchaseChecker {
    private static final String KEY_CHECKED = "buy_screen_checked";

    private PurchaseChecker() {
    }

    public static boolean isChecked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_CHECKED, false);
    }

    public static void check(Context context) {
        // apply writes to disk in the background, but isChecked sees the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_CHECKED, true).apply();
    }
}
