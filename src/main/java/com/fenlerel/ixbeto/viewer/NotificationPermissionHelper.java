/*
 * Defers the notification permission request on API 33 and later. While the permission is not
 * granted and has not yet been requested, the first two requestIfNeeded calls only count, and the
 * third issues the system request. A flag persisted in private preferences blocks any later
 * request, even across launches. The fallback action passed with that request is kept until
 * runPendingAction runs it once.
 */
package com.fenlerel.ixbeto.viewer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenlerel.android.BaseApplication;

class NotificationPermissionHelper {

    /**
     * Kept per instance and not persisted, so a new helper starts counting from zero.
     */
    private int askCount = 0;

    private @Nullable
    Runnable pendingAction;

    private @NonNull
    final SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences(
            "notification_permission", Context.MODE_PRIVATE);

    public NotificationPermissionHelper() {}

    private boolean isAlreadyAsked() {
        return prefs.getBoolean("notification_permission_already_asked", false);
    }

    private void setAlreadyAsked(boolean asked) {
        prefs.edit().putBoolean("notification_permission_already_asked", asked).apply();
    }

    public boolean requestIfNeeded(@NonNull Activity activity, @NonNull Runnable actionIfDenied) {
        // Asks only while the permission is denied.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !this.isAlreadyAsked()) {
            // The third qualifying call, which uses request code 321. This is the only branch that
            // returns true, meaning the request was actually made.
            if (askCount == 2) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 321);
                pendingAction = actionIfDenied;
                this.setAlreadyAsked(true);
                return true;
            } else {
                askCount++;
            }
        }

        return false;
    }

    public void runPendingAction() {
        // Cleared after running, so a second call does nothing.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
