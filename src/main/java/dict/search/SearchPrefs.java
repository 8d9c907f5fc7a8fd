package dict.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;

import com.fenlerel.libs.ixbeto.R;

public class SearchPrefs {

    /**
     * Mode 0 is MODE_PRIVATE, so only this app reads the file.
     */
    private static SharedPreferences getPrefs(@NonNull Context context) {
        return context.getSharedPreferences("TTT_PREFS", 0);
    }

    /**
     * With no stored value, the feature is on by default only on releases older than Android Q.
     */
    public static boolean isEnabled(@NonNull Context context) {
        return getPrefs(context).getBoolean("PREFS_KEY_ENABLED", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
    }

    /**
     * Falls back to a string resource when no prompt type was stored.
     */
    public static String getPromptType(@NonNull Context context) {
        String defaultPrompt = context.getString(R.string.b);
        return getPrefs(context).getString("PREFS_PROMPT_TYPE", defaultPrompt);
    }
}
