/*
 * Static helpers for launching activities, showing toasts and detecting test environments. The
 * three start methods share one failure policy: a missing target activity shows a toast, an
 * exception caused by TransactionTooLargeException shows a fixed toast instead, and any other
 * exception propagates. Test-lab detection is read once and then cached.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.TransactionTooLargeException;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import logging.FeatureFlags;
import app.utils.AssertHelper;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.base.R;

import java.lang.reflect.Field;

public class ActivityHelper {

    private static Boolean testLabCache = null;

    /**
     * Reads the system setting only on the first call; testLabCache stays null until then, so
     * later changes to the setting are not seen.
     */
    public static boolean isFirebaseTestLab() {
        if (testLabCache == null) {
            if ("true".equals(Settings.System.getString(BaseApplication.getInstance().getContentResolver(),
                    "firebase.test.lab"))) {
                testLabCache = true;
            } else {
                testLabCache = false;
            }
        }
        return testLabCache;
    }

    /**
     * True only when the feature flag allows testing and either the user is a monkey or the device
     * is a test lab.
     */
    public static boolean isTestEnvironment() {
        return (ActivityManager.isUserAMonkey() || isFirebaseTestLab()) && FeatureFlags.isTestingAllowed();
    }

    public static boolean isStoragePermission(@NonNull String permission) {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission);
    }

    /**
     * Sets the private mCalled field of Activity to true by reflection; any Throwable, such as a
     * missing field or denied access, goes to checkThrowableQuiet instead of propagating.
     */
    public static void markActivityCalled(Activity a) {
        try {
            Field fCalled = Activity.class.getDeclaredField("mCalled");
            fCalled.setAccessible(true);
            fCalled.setBoolean(a, true);
        } catch (Throwable t) {
            AssertHelper.checkThrowableQuiet(t);
        }
    }

    @MainThread
    public static void showToast(int messageRes) {
        // Any value of -1 or below selects the default message resource, so callers pass -1 to
        // mean no specific message.
        if (messageRes <= -1)
            messageRes = R.string.o;

        Toast toast = Toast.makeText(BaseApplication.getInstance(), messageRes, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();

    }

    /**
     * Does nothing for a null activity; a missing target shows the default toast via
     * showToast(-1).
     */
    public static void startActivitySafely(Activity fromActivity, Intent intent) {
        if (fromActivity == null)
            return;
        try {
            fromActivity.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            showToast(-1);

        } catch (Exception e) {
            if (e.getCause() instanceof TransactionTooLargeException) {
                BaseApplication.showToast(R.string.v);
            } else
                throw e;
        }
    }

    /**
     * Like startActivitySafely, but shows failedToastMessage when no activity handles the intent;
     * a negative value falls back to the default message.
     */
    public static void startActivityOrToast(Activity fromActivity, Intent intent, int failedToastMessage) {
        if (fromActivity == null)
            return;
        try {
            fromActivity.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            showToast(failedToastMessage);

        } catch (Exception e) {
            if (e.getCause() instanceof TransactionTooLargeException) {
                BaseApplication.showToast(R.string.v);
            } else
                throw e;
        }
    }

    /**
     * Starts from the application context, so no activity is needed; there is no null check on
     * this path.
     */
    public static void startActivityFromApp(Intent intent) {
        try {
            BaseApplication.getInstance().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(-1);

        } catch (Exception e) {
            if (e.getCause() instanceof TransactionTooLargeException) {
                BaseApplication.showToast(R.string.v);
            } else
                throw e;
        }
    }
}
