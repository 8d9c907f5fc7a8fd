/*
 * Stand-in for the Facebook SDK (facebook-core and facebook-login): Maven Central's facebook-core
 * needs AndroidX artifacts it does not serve, and Facebook's servers can't be had. Sign-in ends
 * cancelled; app events are kept in memory, where tests read them.
 */
package com.facebook;

import android.content.Context;

/** SDK start-up and settings. With no Facebook server, there is nothing to start or set up. */
public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Empty; the real call reads the app ID from the manifest.
     */
    public static void sdkInitialize(Context context) {
    }

    public static void fullyInitialize() {
    }

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
    }
}
