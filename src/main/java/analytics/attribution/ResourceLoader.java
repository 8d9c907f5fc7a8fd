/*
 * Keeps a static AppsFlyer app key that gates every AppsFlyer call. init must run with a non-empty
 * key first; until then getDeviceId returns null, and the uninstall token update and purchase
 * tracking do nothing. The key and the SDK singleton are process-wide, so a later init call
 * replaces the key for all callers.
 */
package analytics.attribution;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class ResourceLoader {

    /**
     * Shared by all static methods; a null or empty value means attribution is switched off.
     */
    private static String appKey;

    public ResourceLoader() {
    }

    public static String getDeviceId(Context context) {
        return isInitialized() ? AppsFlyerLib.getInstance().getAppsFlyerUID(context) : null;
    }

    /**
     * Stores the application key and initialises AppsFlyer when the key is set.
     */
    public static void init(@NonNull Application application,String appKey1) {
        appKey = appKey1;
        if (isInitialized()) {
            // The listener is registered in init before start, so conversion data reported after
            // start reaches AttributionListener.
            AppsFlyerLib.getInstance().init(appKey, new AttributionListener(application), application.getApplicationContext());
            AppsFlyerLib.getInstance().start(application);
            new StringBuilder().append("Device ID: ").append(AppsFlyerLib.getInstance().getAppsFlyerUID(application));
        }
    }

    /**
     * We check whether app key exists or not
     *
     * @return true if app key is not null or empty, false otherwise
     */
    public static boolean isInitialized() {
        return !TextUtils.isEmpty(appKey);
    }

    public static void updateUninstallToken(String token, Context context) {
        if (isInitialized()) {
            // The application context is passed instead of the caller's context.
            AppsFlyerLib.getInstance().updateServerUninstallToken(context.getApplicationContext(), token);
        }
    }

    /**
     * Every event goes through this key check, so events logged before a successful init are
     * dropped, not queued.
     */
    private static void sendEvent(@NonNull Context context, String eventName, Map eventValues) {
        if (isInitialized()) {
            AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
        }
    }

    public static void trackPurchase(@NonNull Context context, @NonNull String contentId) {
        // Raw Map, because logEvent takes a String-keyed map of event values; the content id is
        // the only value sent.
        Map eventValues = new HashMap();
        eventValues.put("af_content_id", contentId);
        sendEvent(context.getApplicationContext(), "af_purchase_client", eventValues);
    }


}
