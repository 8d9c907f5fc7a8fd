/*
 * Loads one app-open ad at a time, keeps it for four hours, and shows it over whichever activity
 * was last recorded. The constructor registers the manager with the application, so started,
 * resumed and destroyed activities update the activity field, which attach and close can also set
 * or clear. loadAd starts a request whose callback stores the ad and its load time;
 * showAdIfAvailable then shows it and installs a callback that clears the ad on dismissal. The
 * flags showRequested, showing and loading track that flow, and the listener hears about loads,
 * dismissals and show failures.
 */
package app.ads2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private Activity activity;
    private AppOpenAd appOpenAd;
    private AppOpenLoadCallback loadCallback;
    /**
     * Set when show is called and cleared once the ad reports it is shown or fails, so isShowingAd
     * covers the gap before the full-screen callback fires.
     */
    private boolean showRequested = false;
    private boolean showing = false;
    private boolean loading = false;
    private long loadTime;
    private AppOpenListener listener;

    public AppOpenManager(Application application, AppOpenListener listener) {
        application.registerActivityLifecycleCallbacks(this);
        this.listener = listener;
        this.appOpenAd = null;
        this.loadTime = 0;
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    private boolean isLoadFresh(long numHours) {
        // Compares elapsed milliseconds with numHours hours; for 4 hours the limit is 3600000 × 4
        // = 14,400,000 ms, so an ad loaded 4 h 1 min ago is stale.
        return new Date().getTime() - this.loadTime < (3600000L * numHours);
    }

    public Activity getCurrentActivity() {
        return activity;
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && isLoadFresh(4);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isShowingAd() {
        return showing || showRequested;
    }

    public void loadAd(@NonNull Context context, String unitId) {
        Context appContext = context.getApplicationContext();
        // Do not load ad if a fresh one is already available.
        if (isAdAvailable()) {
            return;
        }
        // Each request gets its own callback, which clears loading and stores the ad when the SDK
        // answers.
        loadCallback = new AppOpenLoadCallback();
        AdRequest request = buildAdRequest();
        loading = true;
        AppOpenAd.load(appContext, unitId, request, /* orientation= */
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!showing && isAdAvailable()) {
            showRequested = true;
            FullScreenCallback callback = new FullScreenCallback();
            // Shows over the activity last recorded by the lifecycle callbacks or by attach.
            appOpenAd.show(activity);
            appOpenAd.setFullScreenContentCallback(callback);
        }
    }

    /** Shows a loaded app-open ad over an activity that starts without being resumed first. */
    public void attach(@NonNull Activity activity) {
        this.activity = activity;
        showAdIfAvailable();
    }

    /** The activity goes: no ad is shown over it. */
    public void close(@NonNull Activity activity) {
        // Clears only when the given activity is the recorded one, so closing an older activity
        // does not drop a newer one recorded after it.
        if (this.activity == activity)
            this.activity = null;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Unlike close, this clears the reference whichever activity is destroyed.
        this.activity = null;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityStopped(@NonNull Activity activity) {}

    private class FullScreenCallback extends FullScreenContentCallback {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Set the reference to null so isAdAvailable() returns false.
            appOpenAd = null;
            showing = false;
            if (listener != null) {
                listener.onAdDismissed();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Clears both flags so isShowingAd returns false, but the ad reference is kept and may
            // be shown again while still fresh.
            showRequested = false;
            showing = false;
            if (listener != null) {
                listener.onAdFailed();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            showRequested = false;
            showing = true;
        }
    }

    private class AppOpenLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {
        /**
         * Called when an app open ad has loaded.
         *
         * @param ad the loaded app open ad.
         */
        @Override
        public void onAdLoaded(AppOpenAd ad) {
            super.onAdLoaded(ad);
            loading = false;
            appOpenAd = ad;
            // Starts the four-hour freshness window checked by isAdAvailable.
            loadTime = (new Date()).getTime();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        /**
         * Called when an app open ad has failed to load.
         *
         * @param loadAdError the error.
         */
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            loading = false;
            super.onAdFailedToLoad(loadAdError);
        }
    }

}
