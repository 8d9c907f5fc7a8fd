/*
 * Stand-in for Google AdMob (play-services-ads): Maven Central serves no version with this API
 * (19.0.1 lacks it, newer ones are not there). There is no ad server: every load reports "no fill".
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layout that holds a native ad (inflated from XML). The asset views are registered only for
 * click and impression reports to the ad server, which is not here, so the setters keep nothing.
 */
public final class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
    }

    public void setMediaView(MediaView view) {
    }

    public void setHeadlineView(View view) {
    }

    public void setCallToActionView(View view) {
    }

    public void setPriceView(View view) {
    }

    public void setStarRatingView(View view) {
    }

    public void setAdvertiserView(View view) {
    }

    public void destroy() {
    }
}
