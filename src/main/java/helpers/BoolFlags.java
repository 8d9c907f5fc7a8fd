/*
 * Reads boolean resource values from the given context, so each flag is fixed at build time per
 * resource configuration and can differ by resource qualifier rather than by remote config.
 */
package helpers;

import android.content.Context;

import com.fenlerel.ixbeto.viewer.R;

public class BoolFlags {

    public static boolean isFlagA(Context context) {
        return context.getResources().getBoolean(R.bool.flag_a);
    }

    public static boolean isFlagB(Context context) {
        return context.getResources().getBoolean(R.bool.flag_b);
    }

    public static boolean isAutoThemeDefault(Context context) {
        return context.getResources().getBoolean(R.bool.auto_theme_default);
    }

    public static boolean hasExtraThemes(Context context) {
        return context.getResources().getBoolean(R.bool.extra_themes);
    }

    public static boolean isLookupCardEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.lookup_card_enabled);
    }


}
