/*
 * Contract for analytics backends: initialize first, then event, search and user-property calls,
 * each given the Context to use.
 */
package app.metrics;

import android.content.Context;

public interface AnalyticsTracker {

    void initialize(Context context);
    void logEvent(Context context, String event);
    void logEventWithItem(Context context, String event, String item);
    void logEventWithParam(Context context, String event, String paramName, String paramValue);
    void logSearch(Context context, String term);
    void setUserProperty(Context context, String property, String value);

}
