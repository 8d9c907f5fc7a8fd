/*
 * Receives AppsFlyer conversion callbacks and copies four attribution fields (keywords, status,
 * campaign, media source) into analytics user properties through AnalyticsHelper; the failure and
 * app-open callbacks do nothing. ResourceLoader.init creates it with the Application as its
 * context.
 */
package analytics.attribution;

import android.content.Context;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerConversionListener;

import analytics.AnalyticsHelper;

import java.util.Map;

public class AttributionListener implements AppsFlyerConversionListener {

    private Context context;

    AttributionListener(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> map) {
        // Only the four listed keys are copied and every other entry is ignored; null keys are
        // skipped before the comparisons.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getKey() != null)
                if ("af_keywords".equals(entry.getKey())
                        || "af_status".equals(entry.getKey())
                        || "campaign".equals(entry.getKey())
                        || "media_source".equals(entry.getKey())) {
                    // A null value is stored as an empty string rather than skipped, so the
                    // property is still set.
                    String value = entry.getValue() != null ? entry.getValue().toString() : "";
                    AnalyticsHelper.setUserProperty(context, entry.getKey(), value);
                }
        }
    }

    @Override
    public void onConversionDataFail(String s) {

    }
    @Override
    public void onAppOpenAttribution(Map<String, String> map) {

    }
    @Override
    public void onAttributionFailure(String s) {

    }
}
