/*
 * Static helpers that answer questions about the device, the running app and what the system can
 * handle. Each one reads Build fields, system services or the package manager directly. They share
 * no state and take any Context as an argument. Lookup failures come back as 0, -1, false or null
 * instead of exceptions.
 */
package app.device2;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class DeviceInfo {
    public static boolean isGalaxyS8() {
        boolean result;
        String model = Build.MODEL;
        // Model numbers are matched by prefix, so regional variants such as SM-G950F or SM-G955U
        // also count.
        result = model != null && (model.startsWith("SM-G950") || model.startsWith("SM-G955"));
        return result;
    }

    public static String getClipboardText(@NonNull Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String value = null;
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData item = clipboardManager.getPrimaryClip();
            if (item != null) {
                ClipDescription description = item.getDescription();
                // HTML is taken only when it is the first listed MIME type; otherwise plain text
                // is used if any listed type is text/plain. Only the first clip item is read.
                if (item.getItemCount() > 0 && description.getMimeTypeCount() > 0 && description.getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_HTML)) {
                    String htmlText = item.getItemAt(0).getHtmlText();
                    //This conversion replaces <br> with "\n"
                    htmlText = Html.fromHtml(htmlText).toString();
                    // The text is trimmed after the emptiness check, so content made only of
                    // whitespace returns an empty string rather than null.
                    if (!TextUtils.isEmpty(htmlText)) {
                        value = htmlText.trim();
                    }
                } else if (item.getItemCount() > 0 && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    CharSequence text = item.getItemAt(0).getText();
                    if (text != null) {
                        String txt = text.toString();
                        if (!TextUtils.isEmpty(txt)) {
                            value = txt.trim();
                        }
                    }
                }
            }
        }
        // Null when there is no clip, no item, or an unsupported type.
        return value;
    }


    public static int getAppVersionCode(Context context) {
        // Stays 0 when the package lookup fails; getAppVersionCodeSilently does the same without
        // printing the stack trace.
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static int getCurrentDay() {
        // Whole days since the Unix epoch in UTC, truncated: 90,000,000 ms gives 1.
        int currentHours = (int) (System.currentTimeMillis() / (1000L * 60 * 60 * 24)); // 24 hour
        return currentHours;
    }

    /** The install day assumed while no install record can be read: today. */
    public static int getDefaultInstallDay() {
        return getCurrentDay();
    }

    public static int toEpochDay(long time) {
        // Uses the same day unit as getCurrentDay. Integer division truncates toward zero, so
        // times just before the epoch, e.g. -1 ms, map to day 0 rather than -1.
        int epochDay = (int) (time / 86400000L);
        return epochDay;
    }

    public static int findCameraId(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One CameraInfo is reused for every id. The first camera with the requested facing wins,
        // and -1 means none matched.
        for (int id = 0; id < numberOfCameras; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        return -1;
    }

    public static int getAppVersionCodeSilently(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }

    public static boolean canShareText(Context context) {
        // True when at least one installed activity accepts a plain-text ACTION_SEND intent.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        return sendIntent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean canOpenWebsite(Context context) {
        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
        // The intent is only resolved, never started, so the address just tests for an activity
        // that handles an http ACTION_VIEW.
        websiteIntent.setData(Uri.parse("http://www.company.example"));
        return websiteIntent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean hasStoragePermission(Context context) {
        int permissionCheck =
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        try {
            // Whether the lookup succeeds is all that decides the result.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        // Reads this process's own importance; both fully foreground and merely visible states
        // count.
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static boolean isChromeOs(@NonNull Context context) {
        // Model names containing chromebook, chromebox or chromebit are accepted first; otherwise
        // the ARC device-management system feature decides.
        if(android.os.Build.MODEL.toLowerCase(Locale.ENGLISH).contains("chromebook")) {
            return true;
        }
        if(android.os.Build.MODEL.toLowerCase(Locale.ENGLISH).contains("chromebox")) {
            return true;
        }
        if(android.os.Build.MODEL.toLowerCase(Locale.ENGLISH).contains("chromebit")) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestOverlayPermission(Context context) {
        // Opens the overlay settings screen for this package only when the permission is not yet
        // granted. The method returns at once and does not report the user's choice.
        if (!Settings.canDrawOverlays(context)) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" +
                    context.getPackageName()));
            context.startActivity(myIntent);
        }
    }
}
