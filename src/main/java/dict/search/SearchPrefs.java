/*
 * Reads and writes the search feature's settings in one SharedPreferences file, and each getter
 * supplies its own default for a key that has never been written. Setters use apply(), so the disk
 * write is asynchronous, but later reads in this process see the new value at once.
 */
package dict.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.fenlerel.libs.ixbeto.R;

public class SearchPrefs {

    /**
     * Mode 0 is Context.MODE_PRIVATE, and every accessor goes through here, so all keys share one
     * private file.
     */
    private static SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences("TTT_PREFS", 0);
    }

    public static boolean isEnabled(@NonNull Context context) {
        // Until the user chooses, the feature defaults to on only below Android Q, the same
        // version split that isAllowed uses.
        return getPrefs(context).getBoolean("PREFS_KEY_ENABLED", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
    }

    public static String getPromptType(@NonNull Context context) {
        // The default comes from a string resource, which is looked up on each call under the
        // current configuration.
        String defaultPrompt = context.getString(R.string.ttt_mode_circle);
        return getPrefs(context).getString("PREFS_PROMPT_TYPE", defaultPrompt);
    }

    public static void setEnabled(@NonNull Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("PREFS_KEY_ENABLED", enabled).apply();
    }

    public static void setPromptType(@NonNull Context context, String promptType) {
        getPrefs(context).edit().putString("PREFS_PROMPT_TYPE", promptType).apply();
    }

    /** From Android Q on, the bubble needs the permission to draw over other apps. */
    public static boolean isAllowed(@NonNull Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context);
    }

    public static boolean isCircleVisible(@NonNull Context context) {
        return getPrefs(context).getBoolean("PREFS_CIRCLE_VISIBLE", true);
    }

    public static void setCircleVisible(@NonNull Context context, boolean visible) {
        getPrefs(context).edit().putBoolean("PREFS_CIRCLE_VISIBLE", visible).apply();
    }

    public static void setNeedRefresh(@NonNull Context context, boolean needRefresh) {
        getPrefs(context).edit().putBoolean("PREFS_NEED_REFRESH", needRefresh).apply();
    }
}
