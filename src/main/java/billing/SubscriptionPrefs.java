/*
 * Stores the subscription flag and caller-named timestamps in the "BILLING_PREFS_FILE" store,
 * reached through a lazily created single instance.
 */
package billing;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SubscriptionPrefs extends BasePrefs
{
    private static BasePrefs instance;

    private static BasePrefs getInstance()
    {
        if (instance == null)
        {
            // Locks on BasePrefs.class, the same lock the other lazy stores use for their first
            // creation.
            synchronized (BasePrefs.class)
            {
                if (instance == null)
                    instance = new SubscriptionPrefs();
            }
        }
        return instance;
    }

    public static boolean isSubscribed(@NonNull Context context)
    {
        return getInstance().getBoolean(context, "KEY_SUBSCRIBED");
    }

    public static void setSubscribed(@NonNull Context context, boolean set)
    {
        // The write is committed synchronously, so the flag is on disk when this method returns.
        getInstance().putBooleanWithCommit(context, "KEY_SUBSCRIBED", set, true);
    }

    public static void recordTimestamp(@NonNull Context context, @Nullable String key)
    {
        // A null key is ignored. Otherwise the current wall-clock time in milliseconds is stored
        // under that key.
        if (key != null)
            getInstance().putLong(context, key, System.currentTimeMillis());
    }

    @Override
    protected String getPrefsName()
    {
        return "BILLING_PREFS_FILE";
    }
}
