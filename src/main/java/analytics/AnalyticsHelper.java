/*
 * Keeps one shared FirebaseAnalytics handle, created lazily from whatever Context arrives first,
 * and forwards user properties to it.
 */
package analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper
{
    private static FirebaseAnalytics analytics;

    public static void initialize(Context context)
    {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    protected static FirebaseAnalytics getAnalytics(Context context)
    {
        // Calling initialize early is optional, because the first property write creates the
        // handle if it is still missing.
        if (analytics == null)
            initialize(context);

        return analytics;
    }

    public static void setUserProperty(Context context, String key, String value)
    {
        getAnalytics(context).setUserProperty(key, value);
    }
}
