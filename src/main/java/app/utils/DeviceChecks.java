/*
 * Static device and permission queries that all go through the BaseApplication singleton's context
 * and system services. The storage permissions are delegated to BaseApplication instead of the
 * platform permission check.
 */
package app.utils;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.UserManager;

import androidx.core.content.ContextCompat;

import com.fenlerel.android.BaseApplication;

import java.util.Locale;

public class DeviceChecks {
    public static boolean hasPermission(String permission) {
        // The two storage permissions are answered by BaseApplication, never by
        // checkSelfPermission.
        if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
            return BaseApplication.canWriteExternalStorage();
        }
        if ("android.permission.READ_EXTERNAL_STORAGE".equals(permission)) {
            return BaseApplication.canReadExternalStorage();
        }
        // Zero is PackageManager.PERMISSION_GRANTED; any other result, including denial, returns
        // false.
        if (ContextCompat.checkSelfPermission(BaseApplication.getInstance(), permission) != 0) {
            return false;
        }
        return true;
    }

    public static boolean isChromebook() {
        // Lower-casing with Locale.ENGLISH keeps the match independent of the device locale, for
        // example Turkish dotted and dotless i.
        if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("chromebook")) {
            return true;
        }
        if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("chromebox")) {
            return true;
        }
        if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("chromebit")) {
            return true;
        }
        // Catches ARC devices whose model name contains none of the three words.
        if (BaseApplication.getInstance().getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
            return true;
        }
        return false;
    }

    public static boolean isAccountModificationBlocked() {
        // "user" is the USER_SERVICE name; "no_modify_accounts" is the DISALLOW_MODIFY_ACCOUNTS
        // restriction, read as false when it is absent.
        return ((UserManager) BaseApplication.getInstance().getSystemService("user"))
                .getUserRestrictions().getBoolean("no_modify_accounts", false);
    }

    public static boolean isTvMode() {
        // "uimode" is the UI_MODE_SERVICE name.
        return ((UiModeManager) BaseApplication.getInstance().getSystemService("uimode")).
                getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
