package app.metrics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import push.topic.TopicSubscriber;

/**
 * Sends events to Firebase Analytics. Each logging call is skipped while IxbeToApp reports
 * analytics as disabled.
 */
public class FirebaseTracker implements AnalyticsTracker {

    private FirebaseAnalytics analytics;

    /**
     * The instance obtained here is reused by every logging and property call.
     */
    public FirebaseTracker(Context context) {
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Sets up the Firebase app and then subscribes to push topics.
     */
    @Override
    public void initialize(Context context) {
        FirebaseApp.initializeApp(context);
        TopicSubscriber.subscribe();
    }

    @Override
    public void logEvent(Context context, String event) {
        logEventWithItem(context, event, null);
    }

    /**
     * A null item still logs the event, with an empty Bundle.
     */
    @Override
    public void logEventWithItem(Context context, String event, String item) {
        if (IxbeToApp.isAnalyticsEnabled(context)) {
            Bundle params = new Bundle();
            if (item != null) {
                params.putString(FirebaseAnalytics.Param.ITEM_ID, item);
            }
            analytics.logEvent(event, params);
        }
    }

    @Override
    public void logEventWithParam(Context context, String event, String paramName, String paramValue) {
        if (IxbeToApp.isAnalyticsEnabled(context)) {
            Bundle params = new Bundle();
            if (paramValue != null) {
                params.putString(paramName, paramValue);
            }
            analytics.logEvent(event, params);
        }
    }

    @Override
    public void logSearch(Context context, String term) {
        if (IxbeToApp.isAnalyticsEnabled(context)) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SEARCH_TERM, term);
            analytics.logEvent(FirebaseAnalytics.Event.SEARCH, params);
        }
    }

    /**
     * This call is not gated by isAnalyticsEnabled, unlike the logging methods, so user properties
     * are written even while analytics is disabled.
     */
    @Override
    public void setUserProperty(Context context, String property, String value) {
        analytics.setUserProperty(property, value);
    }

}
