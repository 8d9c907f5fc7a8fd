/*
 * Hands permission requests to a PromoHelper and offers it every activity and permission result
 * before the superclass sees it.
 */
package app.promo;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.fenlerel.android.AppPermissions;
import com.fenlerel.android.SecureActivity;

public class PromoActivity extends SecureActivity implements AppPermissions {

    private final PromoHelper helper = new PromoHelper(this);

    @Override
    public void requestPermissions(PromoCallback callback, String... permissions) {
        helper.start(callback, permissions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means the helper claimed this request code, so the result is consumed here
        // and never reaches the superclass.
        if (helper.handleResult(requestCode))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (helper.handlePermissionResult(requestCode, grantResults))
            return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
