package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.libs.msbase.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import voucherserver.VoucherServer;

/** Device registration, voucher redeem against the (always refusing) server, storage volumes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeStore() throws Exception {
        java.lang.reflect.Field field = DeviceIdStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void registrationStaysUnverifiedWhenTheServerRefusesTheVoucher() throws Exception {
        DeviceIdStore.initialize(context, (short) 12, (short) 34, (short) 7, true, null);
        DeviceIdStore store = DeviceIdStore.getInstance();
        String id = store.getId();
        assertNotNull(id);
        assertFalse(store.syncNow());

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        VoucherServer server = VoucherServer.start();
        try {
            RedeemDialog dialog = new RedeemDialog();
            dialog.show(host.getSupportFragmentManager(), "redeem");
            shadowOf(Looper.getMainLooper()).idle();
            Button redeem = dialog.getView().findViewById(R.id.h);
            ((EditText) dialog.getView().findViewById(R.id.i)).setText("123456789012");
            assertFalse(redeem.isEnabled());
            ((EditText) dialog.getView().findViewById(R.id.i)).setText("1234567890123");
            redeem.performClick();
            assertTrue(dialog.isRedeemed());
            // the progress dialog shows first; the result dialog replaces it
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(result);
        assertEquals(context.getString(R.string.h),
                shadowOf(result).getMessage().toString());
        assertFalse(store.syncNow());

        // the encrypted record read back: same device id, still not verified
        closeStore();
        DeviceIdStore.initialize(context, (short) 12, (short) 34, (short) 7, false, null);
        assertEquals(id, DeviceIdStore.getInstance().getId());
        assertFalse(DeviceIdStore.getInstance().syncNow());
    }

    /** The host the redeem dialog asks: it hands the code to the activation controller. */
    public static class Host extends FragmentActivity implements ContextProvider, ActivityHost {
        @Override
        public void onRedeem(String code) {
            new ActivationController(this).startActivation(code);
        }

        @Override
        public Activity getActivity() {
            return this;
        }

        @Override
        public void setBusy(boolean busy) {
        }
    }

    @Test
    public void listsTheMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> paths = StorageVolumes.getStoragePaths(context, true);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertTrue(paths.contains(root));
        assertEquals(context.getString(R.string.e), StorageVolumes.getVolumeLabel(root));
    }
}
