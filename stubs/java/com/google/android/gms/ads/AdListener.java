/*
 * Stand-in for Google AdMob (play-services-ads): Maven Central serves no version with this API
 * (19.0.1 lacks it, newer ones are not there). There is no ad server: every load reports "no fill".
 */
package com.google.android.gms.ads;

/** Load events of a banner or native ad; only failures ever come. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }
}
