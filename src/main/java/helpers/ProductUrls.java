/*
 * Builds a product info URL from SearchManager's base URL plus a query describing the app and
 * device: name, version code, API level, manufacturer, model, license and flavor. Every value
 * except license and flavor is UTF-8 URL-encoded. Also exposes the app label lookup and a fixed
 * Play testing address.
 */
package helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenlerel.ixbeto.viewer.IxbeToApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.device2.DeviceInfo;
import app.dictionary.config.SearchManager;
import config.AppConfig;

public class ProductUrls {

    public static String buildProductUrl(Context context) {
        String url = SearchManager.getInstance(context).getProductInfoUrl();
        // A "?" is always appended, so the base URL must not already carry a query.
        url += "?" + buildQueryString(context);
        return url;
    }

    private static String encodeInt(final int i) {
        return urlEncode(String.valueOf(i));
    }

    private static String urlEncode(final String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run.
            throw new RuntimeException(e.getCause());
        }
    }

    private static String buildQueryString(Context context) {
        StringBuilder buf = new StringBuilder();
        buf.append("productName").append('=').append(urlEncode(getAppName(context)));
        buf.append("&appVersion").append('=').append(encodeInt(DeviceInfo.getAppVersionCode(context)));
        // URLEncoder turns spaces into "+", so API level 33 is sent as Android+API+33.
        buf.append("&os").append('=').append(urlEncode("Android API " + Build.VERSION.SDK_INT));
        buf.append("&deviceManufacturer").append('=').append(urlEncode(Build.MANUFACTURER));
        buf.append("&deviceModel").append('=').append(urlEncode(Build.MODEL));
        // isFreeUser is true when isFreeVersion is false, so "Premium" is sent for non-free
        // builds.
        buf.append("&license").append('=').append(isFreeUser(context) ? "Premium" : "Free");
        // Sends the enum constant's name without encoding.
        buf.append("&flavor").append('=').append(AppConfig.getFlavor().name());
        return buf.toString();
    }

    public static String getAppName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Falls back to "(unknown)" when the package lookup fails.
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        return applicationName;
    }
    private static boolean isFreeUser(Context context) {
        return !IxbeToApp.isFreeVersion(context);
    }

    public static String getTestingUrl() {
        return "https://play.google.com/apps/testing/com.fenlerel.ixbeto.embedded.wireless.oxford.dictionaryofenglish";
    }

}
