package app.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import app.device.DeviceIdStore;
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

/** Past the trial installs, the start registers the device and asks for a code before the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DataInitializerTest {
    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeStore() throws Exception {
        java.lang.reflect.Field field = DeviceIdStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void startAfterTheTrialInstallsAsksForACode() {
        SearchManagerTest.freshManager(app);
        for (int i = 0; i < 4; i++) {
            app.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit().remove("install_day").commit();
            InstallInfo.recordInstall(app);
        }
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ((CheckBox) eula.findViewById(R.id.W)).setChecked(true);
        eula.findViewById(R.id.s).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // registered for the catalogue's product, not verified: the code is asked, the main screen waits
        DeviceIdStore store = DeviceIdStore.getInstance();
        assertEquals(1, store.getAppId());
        assertFalse(store.syncNow());
        assertTrue(eula.getSupportFragmentManager().findFragmentByTag("RedeemDialog") instanceof RedeemDialog);
        assertNull(shadowOf(eula).getNextStartedActivity());
        assertFalse(eula.isFinishing());
    }
}
