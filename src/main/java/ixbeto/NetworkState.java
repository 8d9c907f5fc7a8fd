/*
 * Persists a boolean enable flag and caller-named string flags in the "MS_CONNECT_PREFERENCES"
 * file, through a lazily created single instance.
 */
package ixbeto;

import android.content.Context;

import androidx.annotation.NonNull;

import billing.BasePrefs;

public class NetworkState extends BasePrefs
{
    private static NetworkState instance;

    private static NetworkState getInstance()
    {
        if (instance == null)
        {
            // Locks on BasePrefs.class like the other stores, so the first creations of all of
            // them are serialized against each other.
            synchronized (BasePrefs.class)
            {
                if (instance == null)
                {
                    instance = new NetworkState();
                }
            }
        }

        return instance;
    }

    public static boolean isMsConnectEnabled(@NonNull Context context)
    {
        return getInstance().getBoolean(context, "MS_CONNECT_ENABLED");
    }

    public static void setMsConnectEnabled(@NonNull Context context, boolean status)
    {
        // Written with apply, so the value may not be on disk yet when this returns.
        getInstance().putBoolean(context, "MS_CONNECT_ENABLED", status);
    }

    public static void setFlagTrue(@NonNull Context context, String key)
    {
        // Stores the text "true" rather than a boolean, so the key must be read back as a string.
        getInstance().putString(context, key, "true");
    }

    @Override
    protected String getPrefsName()
    {
        return "MS_CONNECT_PREFERENCES";
    }
}
