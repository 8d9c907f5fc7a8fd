/*
 * Stand-in for the AppsFlyer attribution SDK. Maven Central serves af-android-sdk 6.13.0, but its
 * init fails on this JVM host (NoClassDefFoundError for com.appsflyer.lvl, a module it does not
 * declare), and its attribution server can't be had. Events are kept in memory, where tests read them.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;
    private final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * devKey and context are ignored here, while the real SDK needs the dev key to identify the
     * app to its servers.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        return this;
    }

    /**
     * Reports this install's attribution to the listener. No campaign or referrer can have brought
     * it here, so it is an organic install.
     */
    public void start(Context context) {
        AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            Map<String, Object> conversionData = new HashMap<>();
            conversionData.put("af_status", "Organic");
            new Handler(Looper.getMainLooper()).post(() -> listener.onConversionDataSuccess(conversionData));
        }
    }

    /** This install's id: made on first use and kept in the app's preferences. */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /** The token would be sent to the attribution server for uninstall tracking; there is none. */
    public void updateServerUninstallToken(Context context, String token) {
    }

    /**
     * Nothing is sent to AppsFlyer as the real SDK does; the event only joins the list, with its
     * values copied.
     */
    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Pair<>(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }

    /** The events logged so far, oldest first. */
    public synchronized List<Pair<String, Map<String, Object>>> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
