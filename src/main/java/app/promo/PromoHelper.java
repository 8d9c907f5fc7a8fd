package app.promo;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions on behalf of its activity and tells the callback whether all of them
 * are granted.
 */
public class PromoHelper {
    private static final int REQUEST_PERMISSIONS = 0x7A01;

    private final Activity activity;
    private PromoCallback callback;

    public PromoHelper(Activity activity) {
        this.activity = activity;
    }

    /** Permissions already held are not asked for again; with none missing the answer is at once. */
    public void start(PromoCallback callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (missing.isEmpty()) {
            if (callback != null)
                callback.onChanged(true);
            return;
        }
        this.callback = callback;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    /** This helper starts no screen for a result. */
    public boolean handleResult(int requestCode) {
        return false;
    }

    public boolean handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS)
            return false;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        PromoCallback waiting = callback;
        callback = null;
        if (waiting != null)
            waiting.onChanged(granted);
        return true;
    }
}
