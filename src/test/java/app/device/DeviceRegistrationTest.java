/*
 * Checks DeviceIdStore and StorageVolumes under Robolectric. resetStore clears the store's static
 * instance through reflection, after each test and between the two starts within a test. The
 * second initialize therefore reads the stored record instead of reusing the live instance. The
 * storage test mounts external storage and expects its root among the listed paths, labelled with
 * resource e.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.fenlerel.libs.msbase.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/** Device registration, storage volumes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeStore() throws Exception {
        resetStore();
    }

    /** Drops the device store, so that the next start reads its record again. */
    public static void resetStore() throws Exception {
        // Clears the private static instance field by name, so renaming that field breaks this
        // reset.
        java.lang.reflect.Field field = DeviceIdStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void registrationStaysUnverifiedAndIsReadBack() throws Exception {
        // The second start passes false where this one passes true, and it must still yield the
        // same id.
        DeviceIdStore.initialize(context, (short) 12, (short) 34, (short) 7, true, null);
        DeviceIdStore store = DeviceIdStore.getInstance();
        String id = store.getId();
        assertNotNull(id);
        // syncNow must answer false, since the device stays unverified.
        assertFalse(store.syncNow());

        // the encrypted record read back: same device id, still not verified
        closeStore();
        DeviceIdStore.initialize(context, (short) 12, (short) 34, (short) 7, false, null);
        assertEquals(id, DeviceIdStore.getInstance().getId());
        assertFalse(DeviceIdStore.getInstance().syncNow());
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
