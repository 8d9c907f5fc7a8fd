/*
 * Drives RatePrompt.shouldShow through its stages, using the first-launch time stored in the
 * default preferences. A fresh install is not asked, and four days after first launch it is asked
 * under "all" but not under "premium". A prompt that was just shown is not asked again, a new
 * version code starts the wait again even after eight days, and disabling the prompt wins over any
 * age. Preferences persist across the steps, so their order matters.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.AppConfig;

/** The rate prompt waits the remote number of days from the first launch, then asks. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @Test
    public void promptTiming() {
        Context context = RuntimeEnvironment.getApplication();
        // shouldShow takes its wait from the config, so the config is set up before the first
        // call.
        AppConfig.init();
        assertFalse(RatePrompt.shouldShow(context, 5, "all", false));

        // 4 × 86400000 ms is four days, which must be past the configured wait because the next
        // check expects true.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 86400000L;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("date_firstlaunch", fourDaysAgo).commit();
        assertTrue(RatePrompt.shouldShow(context, 5, "all", false));
        assertFalse(RatePrompt.shouldShow(context, 5, "premium", false));

        // once shown, the repeat interval (7 days) applies
        RatePrompt.markRateShownOnce(context);
        // markRateShownOnce has just run, so the seven-day repeat interval has barely started.
        assertFalse(RatePrompt.shouldShow(context, 5, "all", false));

        // an update to a new version code starts the wait again
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("date_firstlaunch", System.currentTimeMillis() - 8 * 86400000L).commit();
        // Eight days would pass the seven-day interval, so this false comes from the version code
        // changing from 5 to 6.
        assertFalse(RatePrompt.shouldShow(context, 6, "all", false));

        RatePrompt.disableShowAgain(context);
        // A first launch at 1 ms after the epoch is older than any wait, so the false here comes
        // only from disableShowAgain.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("date_firstlaunch", 1L).commit();
        assertFalse(RatePrompt.shouldShow(context, 5, "all", false));
    }
}
