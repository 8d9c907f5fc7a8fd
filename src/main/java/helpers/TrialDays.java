/*
 * Works out a trial length in days from a rule string and the install age. A plain number is used
 * as it is. A string containing def is read as dash-separated threshold_days pairs: the first
 * pair, in string order, whose threshold the install age reaches wins, and the def pair is the
 * fallback. Install age comes from InstallInfo when a DeviceIdStore instance exists, otherwise
 * from the package's first install time.
 */
package helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.device.DeviceIdStore;
import app.install.InstallInfo;

public class TrialDays {

    /**
     * For "30_7-10_14-def_3" at 12 days installed, 30 fails and 10 passes, giving 14; at 5 days
     * nothing passes and def gives 3. The first reached threshold wins, so listing 10 before 30
     * would make 30 unreachable.
     */
    private static int resolveDays(int daysInstalled, String al) {
        int getTrialDaysFromList = 0;
        String[] jours = al.split("-");
        boolean found = false;
        for (String aJour : jours) {
            String j1 = aJour.trim();
            String[] pair = j1.split("_");
            String key = pair[0].trim();
            if (!("def".equals(key))) {
                // Integer.valueOf throws NumberFormatException for a key that is not a number, and
                // the exception reaches the caller.
                int days = Integer.valueOf(key);
                if (daysInstalled >= days) {
                    getTrialDaysFromList = Integer.valueOf(pair[1].trim());
                    found = true;
                    logTrialDate(days);
                    break;
                }
            }
        }
        // If no threshold matched and no pair has def as its key, the result is 0.
        if (!found) {
            for (String aJour : jours) {
                String j1 = aJour.trim();
                String[] pair = j1.split("_");
                String key = pair[0].trim();
                if ("def".equals(key)) {
                    getTrialDaysFromList = Integer.valueOf(pair[1].trim());
                    break;
                }
            }
        }
        return getTrialDaysFromList;
    }

    public static int getDaysSinceInstall(Context context) {
        int daysInstalled = 0;
        final DeviceIdStore store = DeviceIdStore.getInstance();
        if (store != null) {
            daysInstalled = InstallInfo.getInstallDays(context);
        } else {
            // This fallback returns firstInstallTime counted in whole days since the Unix epoch.
            PackageManager pm = context.getPackageManager();
            String name = context.getPackageName();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(name, 0);
                long millisInstalled = pi.firstInstallTime;
                daysInstalled = (int) (millisInstalled / (1000 * 60 * 60 * 24));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return daysInstalled;
    }

    /**
     * Returns -1 for a null or unparsable string.
     */
    public static int parseIntOrDefault(String s) {
        int a = -1;
        try {
            a = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        return a;
    }

    public static int parseDays(int daysInstalled, String al) {
        int getTrialDays = -1;
        if (al.contains("def")) {
            getTrialDays = resolveDays(daysInstalled, al);
        } else {
            // Without def, the whole string must be an integer, so "7" gives 7 and anything else
            // throws.
            getTrialDays = Integer.valueOf(al);
        }
        return getTrialDays;
    }

    public static int getTrialDays(Context context, String al) {
        new StringBuilder().append("trial_days").append(" - ")
                .append(al);
        int daysInstalled = getDaysSinceInstall(context);
        int getTrialDays = parseDays(daysInstalled, al);
        return getTrialDays;
    }

    private static void logTrialDate(int trail) {
        Date exp = new Date(daysToMillis(trail));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String expDate = sdf.format(exp);
        new StringBuilder().append("trial_date").append(" - ")
                .append(expDate);
    }

    /**
     * The long factor is multiplied first so large day counts do not overflow int; 30 gives
     * 2592000000, which is above Integer.MAX_VALUE.
     */
    public static long daysToMillis(int days) {
        return days * 1000L * 60 * 60 * 24;
    }
}
