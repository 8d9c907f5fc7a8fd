/*
 * Static helpers that reach the running BaseApplication through app(), so they need the
 * application to exist. The dialog helpers show only while an activity is current. runOnMainThread
 * runs inline on the main thread and posts otherwise. The two static fields are set once, when the
 * class is initialised.
 */
package util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.content.res.AppCompatResources;

import com.fenlerel.android.BaseApplication;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

import app.device2.Connectivity;
import app.device2.DensityUtils;
import app.device2.DeviceInfo;
import app.util.ActivityHelper;
import threads.ThreadUtils;

/**
 * App-wide helpers over the application instance: dialogs, resources, build and device facts.
 */
public final class AppUtils {
    /**
     * The AsyncTask thread pool is shared by the whole process; BackgroundTask submits its work
     * here.
     */
    public static final Executor backgroundExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
    public static final boolean isTestLab = ActivityHelper.isFirebaseTestLab();

    private AppUtils() {
    }

    private static BaseApplication app() {
        return BaseApplication.getInstance();
    }

    /** UI can be shown while an activity of the app is in the foreground. */
    public static boolean canShowUi() {
        return app().getCurrentActivity() != null;
    }

    /** Shows the dialog when UI can be shown; answers whether it was shown. */
    public static boolean showDialog(Dialog dialog) {
        // The dialog is dropped, not queued, so a caller that wants it later must show it again.
        if (!canShowUi()) {
            return false;
        }
        dialog.show();
        return true;
    }

    public static boolean show(Dialog dialog) {
        return showDialog(dialog);
    }

    /**
     * Shows a dialog that a manager made for the foreground activity (the account's sign-in and
     * settings dialogs); the callers keep it.
     */
    public static void registerDialog(Dialog dialog) {
        // The shown-or-not answer is ignored, so with no current activity the dialog stays hidden
        // and nothing is reported.
        showDialog(dialog);
    }

    /** Sign-in opens as a dialog on tablets, else as the default says. */
    public static boolean isDialogMode(Context context, boolean defaultMode) {
        // For example, a phone with defaultMode false gives false, while a tablet gives true
        // whatever the default.
        return DensityUtils.isTablet(context) || defaultMode;
    }

    public static void configureWindow(Window window) {
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so fields near the bottom
        // stay visible instead of being covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }

    public static Drawable getDrawable(int resId) {
        return getDrawable(app(), resId);
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread, the runnable finishes before this returns. Elsewhere it is queued on
        // the main handler and runs later, so callers must not expect it to be done on return.
        if (ThreadUtils.isMainThread()) {
            runnable.run();
        } else {
            BaseApplication.mainHandler.post(runnable);
        }
    }

    public static String getBuildNumber() {
        return String.valueOf(getVersionCode());
    }

    public static int getVersionCode() {
        // getBuildNumber shows this number as text; for example, 42 becomes "42".
        return DeviceInfo.getAppVersionCodeSilently(app());
    }

    public static String getAppName() {
        return String.valueOf(app().getApplicationInfo().loadLabel(app().getPackageManager()));
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean safeEquals(Object a, Object b) {
        // Objects.equals is null-safe: two nulls are equal, and one null against a value is not.
        return Objects.equals(a, b);
    }

    public static boolean isNetworkAvailable() {
        return Connectivity.isConnected(app());
    }

    public static boolean isSystemApp() {
        return (app().getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** The phone number and e-mail need permissions the app does not ask for: empty. */
    public static String getPhoneNumber() {
        return "";
    }

    public static String getEmail() {
        return "";
    }

    public static String getOperator() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the empty string is returned instead of null.
        return tm != null ? tm.getNetworkOperatorName() : "";
    }

    public static void reportError(Throwable error) {
        Log.e("MS-APP", "reported", error);
    }

    public static void logValue(String key, String value) {
        Log.i("MS-APP", key + "=" + value);
    }

    /** Log lines go straight to logcat, so there is nothing to flush. */
    public static void flushLogs() {
    }

    /** Activity options pass through unchanged. */
    public static Bundle prepareBundle(Activity source, Bundle options) {
        return options;
    }
}
