/*
 * Tracks in its own preference file whether a prompt was already shown on the current day.
 * resetIfNewDay clears the shown-once flag when a prompt day starts, markShown sets the flag and
 * stamps the day, and wasShownOnce reads the flag. Callers therefore reset before checking and
 * mark after showing.
 */
package billing;

import app.device.DeviceIdStore;

import android.content.Context;

import androidx.annotation.NonNull;

import app.install.InstallInfo;
import app.device2.DeviceInfo;
import config.AppConfig;

public class SubscriptionStatus extends BasePrefs
{
    private static BasePrefs instance;

    private static BasePrefs getInstance()
    {
        if (instance == null)
        {
            synchronized (BasePrefs.class)
            {
                if (instance == null)
                    instance = new SubscriptionStatus();
            }
        }
        return instance;
    }

    public static long getShownDate(@NonNull Context context)
    {
        return getInstance().getLong(context, "KEY_SHOWN_DATE");
    }

    /**
     * Prompt days are nonzero multiples of the interval. With the default of 7, days 7 and 14
     * qualify while days 0 and 8 do not. An interval of 0 makes no day qualify and avoids the
     * division.
     */
    public static boolean isPromptDay(int day)
    {
        int interval = 7;
        try
        {
            interval = AppConfig.getSpecialOfferInterval();
        }
        catch (Exception e)
        {
            // keep the default interval
        }
        return day != 0 && interval != 0 && day % interval == 0;
    }

    public static void resetIfNewDay(@NonNull Context context)
    {
        boolean validDevice = DeviceIdStore.getInstance() != null && isPromptDay(InstallInfo.getDaysSinceInstall(context));
        // If there is no device-id store, or today is not a prompt day, the stored date and flag
        // stay untouched.
        if (!validDevice)
            return;

        long currentDate = DeviceInfo.getCurrentDay();
        long shownDate = getShownDate(context);
        // Only the first call on a new day clears the flag. Later calls that day find matching
        // dates and change nothing.
        if (currentDate != shownDate)
        {
            setShownDate(context, currentDate);
            getInstance().putBoolean(context, "KEY_SHOWN_ONCE", false);
        }
    }

    public static void setShownDate(@NonNull Context context, long date)
    {
        getInstance().putLong(context, "KEY_SHOWN_DATE", date);
    }

    public static void markShown(@NonNull Context context)
    {
        getInstance().putBoolean(context, "KEY_SHOWN_ONCE", true);
        setShownDate(context, DeviceInfo.getCurrentDay());
    }

    public static boolean wasShownOnce(@NonNull Context context)
    {
        return getInstance().getBooleanOrDefault(context, "KEY_SHOWN_ONCE", false);
    }

    @Override
    protected String getPrefsName()
    {
        return "SUBSCRIPTION_52_PREFS";
    }
}
