/*
 * Base class for preference stores. Each subclass names one private SharedPreferences file, and
 * every getter and setter here opens that file through the given Context on each call. Boolean and
 * long writes can block with commit or return at once with apply, while string writes always use
 * apply. A missing boolean reads as false and a missing long reads as -1, unless the caller passes
 * a default.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public abstract class BasePrefs
{
    /**
     * Subclasses return a constant name, and every read and write in this class goes to that file.
     */
    protected abstract String getPrefsName();

    private SharedPreferences.Editor editor(@NonNull Context context)
    {
        return prefs(context).edit();
    }

    private SharedPreferences prefs(@NonNull Context context)
    {
        return context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    protected void putBoolean(@NonNull Context context, @NonNull String key, boolean set)
    {
        putBooleanWithCommit(context, key, set, false);
    }

    /**
     * When wait is true, commit writes to disk before returning. Otherwise apply queues the write
     * and returns at once, and later reads in the same process already see the new value.
     */
    protected void putBooleanWithCommit(@NonNull Context context, @NonNull String key, boolean set, boolean wait)
    {
        if (wait)
            editor(context).putBoolean(key, set).commit();
        else
            editor(context).putBoolean(key, set).apply();
    }

    protected boolean getBoolean(@NonNull Context context, @NonNull String key)
    {
        return getBooleanOrDefault(context, key, false);
    }

    protected boolean getBooleanOrDefault(@NonNull Context context, @NonNull String key, boolean defaultValue)
    {
        return prefs(context).getBoolean(key, defaultValue);
    }

    protected void putLong(@NonNull Context context, @NonNull String key, long set)
    {
        putLongWithCommit(context, key, set, false);
    }

    protected void putLongWithCommit(@NonNull Context context, @NonNull String key, long set, boolean wait)
    {
        if (wait)
            editor(context).putLong(key, set).commit();
        else
            editor(context).putLong(key, set).apply();
    }

    /**
     * Because -1 is the default, a stored -1 cannot be told apart from a missing key.
     */
    protected long getLong(@NonNull Context context, @NonNull String key)
    {
        return getLongOrDefault(context, key, -1);
    }

    protected long getLongOrDefault(@NonNull Context context, @NonNull String key, long defaultValue)
    {
        return prefs(context).getLong(key, defaultValue);
    }

    protected void putString(@NonNull Context context, @NonNull String key, String set)
    {
        editor(context).putString(key, set).apply();
    }

    protected String getString(@NonNull Context context, @NonNull String key)
    {
        // A missing string reads as null.
        return prefs(context).getString(key, null);
    }

}
