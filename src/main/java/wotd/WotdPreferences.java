package wotd;

import android.content.Context;
import android.content.SharedPreferences;

/** Word-of-the-day settings: whether the home card hides the definition. */
public class WotdPreferences {
    private final SharedPreferences prefs;

    private WotdPreferences(Context context) {
        prefs = context.getSharedPreferences("wotd", Context.MODE_PRIVATE);
    }

    public static WotdPreferences getInstance(Context context) {
        return new WotdPreferences(context);
    }

    public boolean isDefinitionHidden() {
        return prefs.getBoolean("hide-definition", false);
    }
}
