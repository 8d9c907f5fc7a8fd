/*
 * Drives a launcher start through EulaActivity after four recorded installs, which is past the
 * number InstallInfoTest shows to require a redeem. After the EULA is accepted, the device store
 * is registered but not verified, a RedeemDialog is open, and no other activity has been started.
 * The second test runs a local VoucherServer and submits two 13-digit keys, each of which is
 * answered as not valid and returns the screen to the code prompt. The device store is reset after
 * each test.
 */
package app.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.device.DeviceIdStore;
import app.device.DeviceRegistrationTest;
import app.device.RedeemDialog;
import app.dictionary.config.SearchManagerTest;
import com.fenlerel.ixbeto.viewer.EulaActivity;
import com.fenlerel.ixbeto.viewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import voucherserver.VoucherServer;

/** Past the trial installs, the start registers the device and asks for a code before the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DataInitializerTest {
    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeStore() throws Exception {
        DeviceRegistrationTest.resetStore();
    }

    /** The EULA screen of a start past the trial installs, accepted. */
    private EulaActivity acceptedAfterTheTrialInstalls() {
        // A fresh engine makes the start read the catalogue anew; the catalogue's product code is
        // the 1 later seen as the app id.
        SearchManagerTest.freshManager(app);
        for (int i = 0; i < 4; i++) {
            // install_day is removed before each recordInstall so that every call is counted as a
            // new install, which brings the count to four.
            app.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit().remove("install_day").commit();
            InstallInfo.recordInstall(app);
        }
        // The launcher intent starts the activity as the home screen would. The checkbox is ticked
        // before the button click, and the looper is idled so the posted work runs.
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ((CheckBox) eula.findViewById(R.id.W)).setChecked(true);
        eula.findViewById(R.id.s).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return eula;
    }

    @Test
    public void startAfterTheTrialInstallsAsksForACode() {
        EulaActivity eula = acceptedAfterTheTrialInstalls();

        // registered for the catalogue's product, not verified: the code is asked, the main screen waits
        DeviceIdStore store = DeviceIdStore.getInstance();
        assertEquals(1, store.getAppId());
        // syncNow is false because the device is registered but not verified.
        assertFalse(store.syncNow());
        assertTrue(eula.getSupportFragmentManager().findFragmentByTag("RedeemDialog") instanceof RedeemDialog);
        // No started activity and a screen that is not finishing show that the start is held at
        // the code prompt.
        assertNull(shadowOf(eula).getNextStartedActivity());
        assertFalse(eula.isFinishing());
    }

    @Test
    public void redeemedKeysReadAsNotValidAndTheStartStaysBehindTheCode() throws Exception {
        VoucherServer server = VoucherServer.start();
        try {
            EulaActivity eula = acceptedAfterTheTrialInstalls();
            for (String key : new String[]{"1234567890123", "9780198611868"}) {
                // The dialog is looked up again on every round because accepting again asks for a
                // code once more.
                View code = ((RedeemDialog) eula.getSupportFragmentManager().findFragmentByTag("RedeemDialog")).getView();
                EditText input = code.findViewById(com.fenlerel.libs.msbase.R.id.i);
                assertTrue(input.isShown());
                input.setText(key.substring(1));
                // Twelve digits, the key without its first character, leave the submit button
                // disabled.
                assertFalse(code.findViewById(com.fenlerel.libs.msbase.R.id.h).isEnabled()); // 13 digits are needed
                input.setText(key);
                code.findViewById(com.fenlerel.libs.msbase.R.id.h).performClick();
                // the progress dialog shows while the key is checked; the result replaces it
                for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
                TextView message = result.findViewById(android.R.id.message);
                assertTrue(message.isShown());
                assertEquals("The activation key is not valid.", message.getText().toString());
                // closing the message gives the accept button back, which asks for a code again
                result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                eula.findViewById(R.id.s).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // After both keys, the device is still not verified and nothing has been started.
            assertFalse(DeviceIdStore.getInstance().syncNow());
            assertNull(shadowOf(eula).getNextStartedActivity());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }
}
