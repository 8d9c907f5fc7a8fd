/*
 * Keeps the visited flags and the panel state in the private "progress" preferences, with one
 * boolean key per URL prefixed "visited:", so an unseen URL reads false. Writes use apply, so they
 * land asynchronously.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which word-of-the-day articles were opened, and whether the article panel is expanded.
 */
public class ProgressHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("progress", Context.MODE_PRIVATE);
    }

    public static void markVisited(Context context, String url) {
        prefs(context).edit().putBoolean("visited:" + url, true).apply();
    }

    public static boolean isVisited(Context context, String url) {
        return prefs(context).getBoolean("visited:" + url, false);
    }

    public static void setExpanded(Context context, boolean expanded) {
        prefs(context).edit().putBoolean("expanded", expanded).apply();
    }
}
