/*
 * Wraps BasePrefs over the "intro_prefs" file through a private singleton and exposes static
 * first-run and redeem flags. The intro-shown check just reads the redeem flag.
 */
package install;

import android.content.Context;

import billing.BasePrefs;

/**
 * First-run and redeem flags. The intro counts as shown once a licence has been redeemed.
 */
public class IntroPrefs extends BasePrefs {
    private static final IntroPrefs instance = new IntroPrefs();

    @Override
    protected String getPrefsName() {
        return "intro_prefs";
    }

    /** True on the first call only, for the run that first asks. */
    public static boolean isFirstRun(Context context) {
        boolean first = !instance.getBoolean(context, "first_run_done");
        // The first caller that finds the flag unset writes it with a commit, so every later call,
        // in this run or a later one, returns false.
        if (first) {
            instance.putBooleanWithCommit(context, "first_run_done", true, true);
        }
        return first;
    }

    public static boolean isIntroShown(Context context) {
        return instance.getBoolean(context, "redeemed");
    }

    public static void setRedeemed(Context context, boolean redeemed) {
        instance.putBooleanWithCommit(context, "redeemed", redeemed, true);
    }
}
