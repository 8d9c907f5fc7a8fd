/*
 * start checks each permission and either answers at once or keeps the callback and asks Android.
 * The activity must pass its permission results to handlePermissionResult, which answers the kept
 * callback.
 */
package app.promo;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for runtime permissions on behalf of an activity and tells the callback whether all were
 * granted.
 */
public class PromoHelper {
    private static final int REQUEST_PERMISSIONS = 0x5e1;
    private final Activity activity;
    private PromoCallback pending;

    public PromoHelper(Activity activity) {
        this.activity = activity;
    }

    public void start(PromoCallback callback, String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // &= checks every permission; with no permissions at all, granted stays true and the
            // callback runs at once.
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            if (callback != null)
                callback.onChanged(true);
            return;
        }
        // Only one callback is kept, so a second start before the result replaces the first.
        pending = callback;
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
    }

    /** No activity result belongs to the permission requests. */
    public boolean handleResult(int requestCode) {
        return false;
    }

    public boolean handlePermissionResult(int requestCode, int[] grantResults) {
        // Results with any other request code are left for the caller to handle.
        if (requestCode != REQUEST_PERMISSIONS)
            return false;
        // An empty result array, as when the request is cancelled, counts as not granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        PromoCallback callback = pending;
        // Cleared before the callback runs, so the callback may call start again.
        pending = null;
        if (callback != null)
            callback.onChanged(granted);
        return true;
    }
}
