/*
 * Adds FLAG_MUTABLE or FLAG_IMMUTABLE to PendingIntent flags on API 31 and up, where one is
 * required; older levels get the flags unchanged.
 */
package app.device2;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags {
    public static int withMutabilityFlag(int flags, boolean mutable) {
        if (Build.VERSION.SDK_INT >= 31) {
            int flag = mutable
                    ? PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_IMMUTABLE;
            flags |= flag;
        }
        return flags;
    }
}
