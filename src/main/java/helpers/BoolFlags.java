package helpers;

import android.content.Context;

import com.fenlerel.ixbeto.viewer.R;

/**
 * Reads boolean resource flags, which can vary per build or per configuration.
 */
public class BoolFlags {

    public static boolean isFlagA(Context context) {
        return context.getResources().getBoolean(R.bool.flag_a);
    }

    public static boolean isFlagB(Context context) {
        return context.getResources().getBoolean(R.bool.flag_b);
    }


}
