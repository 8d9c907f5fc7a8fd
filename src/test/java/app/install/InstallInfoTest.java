/*
 * Checks InstallInfo's install day and count, kept in the "install_info" preferences, along with
 * the trial length that TrialDays picks from a spec by days since install. The tests write to
 * those preferences directly to simulate an install made days ago or repeated reinstalls. The
 * device store is reset after each test.
 */
package app.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceIdStore;
import app.device.DeviceRegistrationTest;
import app.device2.DeviceInfo;
import helpers.TrialDays;

/** Install day and count, and the trial days counted from the install day. */
@RunWith(RobolectricTestRunner.class)
public class InstallInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeStore() throws Exception {
        DeviceRegistrationTest.resetStore();
    }

    @Test
    public void installDayCountAndTrialDays() {
        // A first record on a clean profile gives today's day, 0 days since install, a count of 1
        // and no redeem.
        InstallInfo.record(context);
        InstallInfo.update(context);
        assertEquals(DeviceInfo.getCurrentDay(), InstallInfo.getInstallDay(context));
        assertEquals(0, InstallInfo.getDaysSinceInstall(context));
        assertEquals(1, InstallInfo.getInstallCount(context));
        assertFalse(InstallInfo.isRedeemRequired(context));

        // TrialDays is called only after the device store has been initialized.
        DeviceIdStore.initialize(context, (short) 1, (short) 2, (short) 7, false, null);
        // installed today: no threshold reached, so the "def" entry
        assertEquals(14, TrialDays.getTrialDays(context, "30_7-def_14"));

        // 31 days later the 30-day entry applies
        context.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit()
                .putLong("install_day", DeviceInfo.getCurrentDay() - 31).commit();
        // Moving install_day 31 days back gives 31 days, at least the 30-day threshold, so
        // "30_7-def_14" yields 7. On the day of install no threshold had been reached and the
        // "def" value of 14 applied.
        assertEquals(31, InstallInfo.getInstallDays(context));
        assertEquals(7, TrialDays.getTrialDays(context, "30_7-def_14"));
    }

    @Test
    public void installsPastTheLimitNeedRedeem() {
        for (int i = 0; i < 4; i++) {
            // install_day is removed before each call so that every recordInstall counts as a new
            // install.
            context.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit().remove("install_day").commit();
            InstallInfo.recordInstall(context);
        }
        assertEquals(4, InstallInfo.getInstallCount(context));
        // Four installs require a redeem, where the single install in the test above did not.
        assertTrue(InstallInfo.isRedeemRequired(context));
    }
}
