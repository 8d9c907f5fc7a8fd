/*
 * Stand-in for Google AdMob (play-services-ads): Maven Central serves no version with this API
 * (19.0.1 lacks it, newer ones are not there). There is no ad server: every load reports "no fill".
 */
package com.google.android.gms.ads;

/** Result of loading a full-screen ad. */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
