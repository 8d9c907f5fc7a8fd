/*
 * Stand-in for Google AdMob (play-services-ads): Maven Central serves no version with this API
 * (19.0.1 lacks it, newer ones are not there). There is no ad server: every load reports "no fill".
 */
package com.google.android.gms.ads;

/** Events of a full-screen ad being shown; none is ever shown, as none ever loads. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
