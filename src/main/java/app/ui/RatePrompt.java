/*
 * Decides when to prompt the user for a rating, keeping its state in the default shared
 * preferences: a "don't show again" flag, a launch counter, the first-launch time, the last seen
 * version code and whether the prompt was shown once. shouldShow is meant to be called per launch;
 * it updates these values and then combines a day-based wait (first or repeat interval from
 * AppConfig) with a show-mode rule. The other methods let callers disable the prompt, restart the
 * wait or record that the prompt has appeared.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import config.AppConfig;

public class RatePrompt {
    /**
     * Cached on the first getPrefs call and reused for every later context.
     */
    private static SharedPreferences prefs;

    public static boolean shouldShow(Context ctx, int currentAppVersion, String showAfterPurchase, boolean showRateAfterPurchase) {
        // Returning here skips the launch counting and version check entirely while the prompt is
        // disabled.
        boolean dontshowagain = getPrefs(ctx).getBoolean("dontshowagain", false);
        if (dontshowagain) {
            return false;
        }
        // Uses the cached field directly, which relies on the getPrefs call just above having
        // filled it.
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = getPrefs(ctx).getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = getPrefs(ctx).getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        int prevSavedVersion = getPrefs(ctx).getInt("savedVersionCode", 0);
        // A new version code restarts the wait from now, so a prompt after an update needs the
        // full interval again.
        if (prevSavedVersion != currentAppVersion) {
            // When app is updated, reset the rate prompt variables
            editor.putInt("savedVersionCode", currentAppVersion);
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
            editor.putBoolean("dontshowagain", false);
        }
        // Commit changes
        editor.commit();

        // Both the time condition and the show mode must hold.
        return isTimeToShow(ctx, date_firstLaunch) && resolveShowMode(showAfterPurchase, showRateAfterPurchase);
    }

    public static void disableShowAgain(Context ctx) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }

    /**
     * Before the prompt has been marked as shown the first-prompt interval applies; afterwards the
     * repeat interval applies.
     */
    public static int getDaysUntilPrompt(Context ctx) {
        if (!wasRateShownOnce(ctx)) {
            return AppConfig.getRateFirstPromptDays();
        } else {
            return AppConfig.getRateRepeatPromptDays();
        }
    }

    private static SharedPreferences getPrefs(Context ctx) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        return prefs;
    }

    /**
     * Compares whole days since the epoch, counted in UTC: a first launch on day 19000 with a
     * 3-day interval passes from day 19003 onward. A non-positive stored time never passes.
     */
    private static boolean isTimeToShow(Context ctx, Long firstLaunchMillis) {
        final long millisInDay = 86400000;
        int firstLaunchDay = (int) (firstLaunchMillis / millisInDay);
        int currentDay = (int) (System.currentTimeMillis() / millisInDay);
        return (currentDay >= firstLaunchDay + getDaysUntilPrompt(ctx)) && (firstLaunchMillis > 0);
    }

    public static boolean wasRateShownOnce(Context ctx) {
        return getPrefs(ctx).getBoolean("rate_show_once", false);
    }

    /**
     * Restarts the wait without touching the version or the disabled flag.
     */
    public static void resetFirstLaunch(Context ctx) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.commit();
    }

    public static void markRateShownOnce(Context ctx) {
        if (!wasRateShownOnce(ctx)) {
            SharedPreferences.Editor editor = getPrefs(ctx).edit();
            editor.putBoolean("rate_show_once", true);
            editor.commit();
        }
    }

    /**
     * "premium" shows only when the flag is true, "free" only when it is false, and "none" or any
     * unknown mode never shows; a null mode throws, as switching on a null string does.
     */
    public static boolean resolveShowMode(String showMode, boolean showAfterPurchase) {
	    boolean show;
	    switch (showMode) {
            case "all": {
                show = true;
                break;
            }
            case "premium": {
                show = showAfterPurchase;
                break;
            }
            case "free": {
                show = !showAfterPurchase;
                break;
            }
            case "none":
            default: {
                show = false;
                break;
            }
        }
        return show;
    }
}
