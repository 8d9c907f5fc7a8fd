/*
 * Keeps two longs in the install_info preferences, the install day and the install count, and
 * writes both the first time record finds no install day. Every read of the day goes through
 * record, so a day is always stored before it is used. The many aliases all either run record or
 * return the day difference.
 */
package app.install;

import android.content.Context;

import app.device2.DeviceInfo;
import billing.BasePrefs;

/**
 * The day the app was first run on this device, and how many times it has been installed: a
 * first run with no stored day counts as an install. Trials are counted from the install day.
 */
public class InstallInfo extends BasePrefs {
    private static final InstallInfo instance = new InstallInfo();

    /** Installs beyond this count get no trial and must redeem a licence. */
    private static final int MAX_TRIAL_INSTALLS = 4;

    @Override
    protected String getPrefsName() {
        return "install_info";
    }

    /** Stores today as the install day when none is stored yet. */
    public static void record(Context context) {
        // A stored day below zero counts as none, so the first run writes today and raises the
        // count by one.
        if (instance.getLong(context, "install_day") < 0) {
            // The day is written before the count.
            instance.putLongWithCommit(context, "install_day", DeviceInfo.getCurrentDay(), true);
            instance.putLongWithCommit(context, "install_count", getInstallCount(context) + 1, true);
        }
    }

    public static void recordInstall(Context context) {
        record(context);
    }

    public static void load(Context context) {
        record(context);
    }

    public static void update(Context context) {
        record(context);
    }

    public static void refresh(Context context) {
        record(context);
    }

    /** The install day, in days since the epoch. */
    public static int getInstallDay(Context context) {
        record(context);
        return (int) instance.getLong(context, "install_day");
    }

    /** Whole days since the install day; 0 on the install day. */
    public static int getInstallDays(Context context) {
        // For example, install day 19000 and current day 19003 give 3.
        return DeviceInfo.getCurrentDay() - getInstallDay(context);
    }

    public static int getDaysSinceInstall(Context context) {
        return getInstallDays(context);
    }

    public static int getInstallDayNumber(Context context) {
        return getInstallDays(context);
    }

    public static int getInstallTime(Context context) {
        return getInstallDays(context);
    }

    public static int getInstallCount(Context context) {
        // A negative stored count reads as 0, so the first recorded install makes it 1.
        return (int) Math.max(0, instance.getLong(context, "install_count"));
    }

    public static boolean isRedeemRequired(Context context) {
        // With MAX_TRIAL_INSTALLS at 4, counts 1 to 3 keep a trial and the fourth install onward
        // needs a redeem.
        return getInstallCount(context) >= MAX_TRIAL_INSTALLS;
    }
}
