/*
 * Stand-in for the AppsFlyer attribution SDK. Maven Central serves af-android-sdk 6.13.0, but its
 * init fails on this JVM host (NoClassDefFoundError for com.appsflyer.lvl, a module it does not
 * declare), and its attribution server can't be had. Events are kept in memory, where tests read them.
 */
package com.appsflyer;

import java.util.Map;

/** Hears how this install was attributed. */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
