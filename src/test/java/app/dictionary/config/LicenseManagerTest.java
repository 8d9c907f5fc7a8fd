/*
 * Checks LicenseManager on a Robolectric application: the trial length it reports, which product
 * ids it permits, and what it saves to .reginfo in the files directory. Each test starts from
 * SearchManagerTest.freshManager. The After method resets the device store through
 * DeviceRegistrationTest, so a registration left by one test does not carry into the next.
 */
package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.device.DeviceRegistrationTest;
import app.install.DataInitializer;
import app.install.InstallInfo;
import app.device2.DeviceInfo;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence registry of the catalogue's product: trial days and permits, kept in force. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    /**
     * The Robolectric application shared by both tests; its files directory and preferences hold
     * the licence state being checked.
     */
    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeStore() throws Exception {
        DeviceRegistrationTest.resetStore();
    }

    @Test
    public void unpaidProductIsRefusedAndItsTrialKept() throws Exception {
        SearchManagerTest.freshManager(app);
        LicenseManager licence = LicenseManager.getInstance(app);
        // the catalogue's trial-days, without a device registration
        assertEquals(7, licence.getTrialDays());
        // Taken before the refusal, so the saved trial end can be bounded on both sides.
        long before = System.currentTimeMillis();
        assertFalse(licence.isPermitted(1, 1));
        assertFalse(IxbeToApp.isSubscribed(app));
        // a product id of 0 is free
        assertTrue(licence.isPermitted(0, 1));

        // the refusal and the trial's end are saved, and read again by the next process
        try (DataInputStream saved = new DataInputStream(new FileInputStream(new File(app.getFilesDir(), ".reginfo")))) {
            // The values are read in this order and compared as fixed values: four ints, a
            // boolean, then a long.
            assertEquals(2, saved.readInt());
            assertEquals(1, saved.readInt());
            assertEquals(1, saved.readInt());
            assertEquals(1, saved.readInt());
            assertFalse(saved.readBoolean());
            // Subtracting seven days in milliseconds (7 × 24 × 3600 × 1000 = 604800000) turns the
            // saved end back into the moment it was saved, which must fall between before and now.
            long expiry = saved.readLong() - 7L * 24 * 3600 * 1000;
            assertTrue(expiry >= before && expiry <= System.currentTimeMillis());
        }
        // A fresh manager plays the next process, so the refusal must come from the saved file,
        // not from memory.
        SearchManagerTest.freshManager(app);
        assertFalse(LicenseManager.getInstance(app).isPermitted(1, 1));
    }

    @Test
    public void registeredDeviceCountsTrialDaysFromInstall() {
        SearchManagerTest.freshManager(app);
        // With install_day set three days back and DataInitializer run, the reported trial drops
        // from 7 to 7 − 3 = 4 days.
        app.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit()
                .putLong("install_day", DeviceInfo.getCurrentDay() - 3).commit();
        DataInitializer.initialize(app);
        assertEquals(4, LicenseManager.getInstance(app).getTrialDays());
        // an unverified registration permits nothing
        assertFalse(LicenseManager.getInstance(app).isPermitted(1, 1));
    }
}
