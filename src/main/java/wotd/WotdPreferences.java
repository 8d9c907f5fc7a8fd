/*
 * Each getInstance call opens the private wotd preferences file through the given context. The
 * hidden-definition flag reads false until something writes it true.
 */
package wotd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The word-of-the-day settings.
 */
public class WotdPreferences {
    private final SharedPreferences prefs;

    private WotdPreferences(Context context) {
        prefs = context.getSharedPreferences("wotd", Context.MODE_PRIVATE);
    }

    public static WotdPreferences getInstance(Context context) {
        return new WotdPreferences(context);
    }

    /** Whether the home card shows the word without its definition. */
    public boolean isDefinitionHidden() {
        return prefs.getBoolean("hide-definition", false);
    }
}
