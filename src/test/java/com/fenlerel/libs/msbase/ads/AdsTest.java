/*
 * Checks that every ad type leaves the screen in a sound state when the ad network returns no ad.
 * A banner shows its own clickable fallback image, or stops and hides when given no sources. An
 * unfilled interstitial declines to show, and an unfilled app-open ad reports nothing. The main
 * looper is idled after each load so queued load results are delivered before the assertions.
 */
package com.fenlerel.libs.msbase.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.fenlerel.libs.msbase.R;

import app.ads2.AppOpenListener;
import app.ads2.AppOpenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Banner, interstitial and app-open ads against the AdMob stand-in, which has no ad to fill them. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private SmartAdBanner banner() {
        // The banner reads its AdMob banner and native unit ids from XML attributes, which are
        // built here by hand.
        return new SmartAdBanner(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adUnitIdAdMob, "banner-unit")
                .addAttribute(R.attr.adUnitIdAdMobNative, "native-unit").build());
    }

    @Test
    public void unfilledBannerFallsBackToTheHouseImage() {
        SmartAdBanner banner = banner();
        // A one-slot array lets the lambda record the clicked view, because captured locals must
        // be effectively final.
        View[] clicked = new View[1];
        banner.setListener(view -> clicked[0] = view);

        banner.resumeWithTypes(activity, "admob-admob_n-ms");
        shadowOf(Looper.getMainLooper()).idle();

        // The first child is expected to be the fallback view: visible after the failed load, and
        // passing its click to the listener.
        View fallback = banner.getChildAt(0);
        assertEquals(View.VISIBLE, fallback.getVisibility());
        fallback.performClick();
        assertNotNull(clicked[0]);
    }

    @Test
    public void bannerWithNoSourcesStops() {
        SmartAdBanner banner = banner();

        // With no source types given, the banner reaches Stopped and hides its first child without
        // any looper idle.
        banner.resume(activity);

        assertEquals(SmartAdBanner.BannerState.Stopped, banner.getState());
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
    }

    @Test
    public void unfilledInterstitialIsNotShown() {
        SmartInterstitial interstitial = new SmartInterstitial(activity, "interstitial-unit");

        interstitial.resume(activity, "admob");
        shadowOf(Looper.getMainLooper()).idle();

        // show returns false when nothing is loaded, and the interstitial stays in Created rather
        // than moving to a shown state.
        assertFalse(interstitial.show(() -> { }));
        assertEquals(SmartInterstitial.InterstitialState.Created, interstitial.getState());
    }

    @Test
    public void unfilledAppOpenAdIsNotShown() {
        String[] events = new String[1];
        AppOpenManager manager = new AppOpenManager(activity.getApplication(), new AppOpenListener() {
            @Override public void onAdDismissed() { events[0] = "dismissed"; }
            @Override public void onAdLoaded() { events[0] = "loaded"; }
            @Override public void onAdFailed() { events[0] = "failed"; }
        });

        manager.loadAd(activity, "app-open-unit");
        shadowOf(Looper.getMainLooper()).idle();
        manager.showAdIfAvailable();

        assertFalse(manager.isLoading());
        assertFalse(manager.isAdAvailable());
        assertFalse(manager.isShowingAd());
        // A null slot means no listener callback ran at all, not even onAdFailed.
        assertNull(events[0]);
    }
}
