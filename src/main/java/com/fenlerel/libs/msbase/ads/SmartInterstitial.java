/*
 * Keeps one AdMob interstitial preloaded for an activity and shows it on request. resume sets a
 * dash-separated type list and walks it as a fallback chain, where only admob entries can load.
 * Each request is stamped with the current time, and its callback acts only if that stamp still
 * matches and the state is Created or Showing. A successful load sets Loaded, show displays the ad
 * and sets Showing, and dismissal or a show failure starts the next load; an exhausted chain or no
 * network posts a retry after 30 seconds.
 */
package com.fenlerel.libs.msbase.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.ads.ResultListener;
import app.device2.Connectivity;

import java.util.Arrays;

public class SmartInterstitial {

    /**
     * show accepts only Loaded, load callbacks accept only Created or Showing, and Destroyed makes
     * show throw.
     */
    public enum InterstitialState {
        NotInit,
        Init,
        Created,
        Loaded,
        Showing,
        Destroyed
    }

    /**
     * Entry names in the type string must match these exactly; only admob has a loader.
     */
    private enum InterstitialAdType {
        admob,
        facebook,
        admost,
        none
    }

    private String adUnitId;
    private String[] adTypes;

    private InterstitialAd interstitialAd;

    private InterstitialState state;

    /**
     * Drives the 5-second throttle in shouldLoadAd.
     */
    private long lastRequestTime;
    /**
     * Identifies the request whose callback is accepted; setLastRequestTime sets it to the same
     * value as lastRequestTime.
     */
    private long requestStartTime;

    private Activity activity;
    private ResultListener listener;

    private InterstitialAdType adType;

    private Handler handler;
    private Runnable refreshRunnable;

    /**
     * Both stamps start at -1 so the first load is not throttled; the Handler binds to the looper
     * of the constructing thread.
     */
    public SmartInterstitial(Activity context, String adUnitId) {
        setState(InterstitialState.NotInit);
        this.activity = context;
        setLastRequestTime(-1);
        setAdUnitId(adUnitId);
        setAdType(InterstitialAdType.none);

        handler = new Handler();
        refreshRunnable = new InterstitialRefreshTask();


        setState(InterstitialState.Init);
    }

    private class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        private long requestStartTime;

        private InterstitialLoadCallback(long startTime) {
            this.requestStartTime = startTime;
        }

        /**
         * False once another request has replaced the stamp or the state has left Created and
         * Showing, for example after a load was accepted or after destroy.
         */
        private boolean isCurrentRequest() {
            return (getState() == InterstitialState.Created || getState() == InterstitialState.Showing) && getRequestStartTime() == requestStartTime;
        }

        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            // Stored before the check, so a stale result still replaces interstitialAd, but only
            // the current request moves the state to Loaded and makes show succeed.
            SmartInterstitial.this.interstitialAd = interstitialAd;
            if (isCurrentRequest()) {
                setState(InterstitialState.Loaded);
                setAdType(InterstitialAdType.admob);
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // A current failure drops the ad and moves on from admob; if admob is the last entry,
            // this schedules a refresh instead.
            if (isCurrentRequest()) {
                interstitialAd = null;
                loadAd(activity, InterstitialAdType.admob);
            }
        }
    }

    /**
     * Dismissal and show failure are handled alike: the listener receives onDismissed and the next
     * ad is requested. The state is still Showing at this point, so shouldLoadAd lets that request
     * through however recent the last one was.
     */
    private class FullScreenCallback extends FullScreenContentCallback {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            if (listener != null) {
                listener.onDismissed();
            }

            loadAd(activity, InterstitialAdType.none);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (listener != null) {
                listener.onDismissed();
            }

            loadAd(activity, InterstitialAdType.none);
        }
    }

    /**
     * Example: a last request at 20000 with now at 23000 gives 3000, so a load is allowed only in
     * Showing; at 25500 the 5500 ms gap allows it.
     */
    private boolean shouldLoadAd(long lastRequestTime) {
        boolean shouldLoadAd = lastRequestTime == -1;
        long diffInMillis = System.currentTimeMillis() - lastRequestTime;

        shouldLoadAd = shouldLoadAd || diffInMillis > 5000;
        shouldLoadAd = shouldLoadAd || (getState() == InterstitialState.Showing);

        return shouldLoadAd;
    }

    /**
     * Same chain rule as the banner: when adType is the last configured entry, only a refresh is
     * scheduled; otherwise the next loadable entry is tried. A null context, as after destroy,
     * does nothing, and any resolved type other than admob leaves the state unchanged.
     */
    private void loadAd(Activity context, InterstitialAdType adType) {
        if (context != null) {
            if (adType == getLastAdTypeFromConfig()) {
                scheduleRefresh();
            } else {
                if (Connectivity.isConnected(context)) {
                    InterstitialAdType tmpAdType = resolveAdType(adType);

                    switch (tmpAdType) {
                        case admob:
                            // Created is set after the request is issued; the load completes
                            // asynchronously, so its callback sees Created.
                            if (shouldLoadAd(getLastRequestTime())) {
                                requestInterstitial(context);
                                setState(InterstitialState.Created);
                            } else if (getState() != InterstitialState.Loaded) {
                                // Set even when throttled (unless an ad is already loaded), so a
                                // callback from the earlier in-flight request is still accepted.
                                setState(InterstitialState.Created);
                            }
                            break;
                    }
                } else {
                    scheduleRefresh();
                }
            }
        }
    }

    /**
     * The stamp is recorded before the callback is built, so the callback's copy equals
     * requestStartTime and passes isCurrentRequest until another request replaces it.
     */
    private void requestInterstitial(Context context) {
        setLastRequestTime(System.currentTimeMillis());
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        InterstitialLoadCallback callback = new InterstitialLoadCallback(getLastRequestTime());
        InterstitialAd.load(context, getAdUnitId(), adRequest, callback);
    }

    private InterstitialAdType getLastAdTypeFromConfig() {
        if (adTypes != null && adTypes.length > 0) {
            String lastAd = adTypes[adTypes.length - 1];
            try {
                return InterstitialAdType.valueOf(lastAd);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    private InterstitialAdType nextAdType(InterstitialAdType currentAdType) {
        InterstitialAdType nextType = currentAdType;

        if (getAdTypes() != null && currentAdType != null) {
            int index = -1;
            for (int i = 0; i < getAdTypes().length; i++) {
                String adType = getAdTypes()[i];
                if (currentAdType.name().equals(adType)) {
                    index = i;
                    break;
                }
            }

            boolean hasNext = index < getAdTypes().length - 1;
            if (hasNext) {
                try {
                    nextType = InterstitialAdType.valueOf(getAdTypes()[index + 1]);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            } else {
                nextType = InterstitialAdType.none;
            }
        }

        return nextType;
    }


    /**
     * Takes up to three steps; only admob with a unit id qualifies, so other entries are skipped,
     * and a list without admob yields none.
     */
    private InterstitialAdType resolveAdType(InterstitialAdType currentAdType) {
        InterstitialAdType tmpAdType = currentAdType;
        boolean markedForLoad = false;

        for (int i = 0; i < 3; i++) {
            tmpAdType = nextAdType(tmpAdType);

            switch (tmpAdType) {
                case admob:
                    markedForLoad = isAdMobConfigured();
                    break;
                default:
                    markedForLoad = false;
                    break;
            }

            if (markedForLoad) {
                break;
            }
        }

        if (!markedForLoad) {
            tmpAdType = InterstitialAdType.none;
        }

        return tmpAdType;
    }

    /**
     * Only null counts as unconfigured; an empty id passes.
     */
    private boolean isAdMobConfigured() {
        return getAdUnitId() != null;
    }

    private String[] splitAdTypes(String types) {
        String[] adTypes = null;
        if (!TextUtils.isEmpty(types)) {
            adTypes = types.split("-");
        }
        return adTypes;
    }


    private void cancelRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    private void scheduleRefresh() {
        handler.postDelayed(refreshRunnable, 30000);
    }

    /**
     * Restarts the chain from its first entry; after destroy the activity is null and the task
     * does nothing.
     */
    private class InterstitialRefreshTask implements Runnable {

        @Override
        public void run() {
            if (activity != null) {
                loadAd(activity, InterstitialAdType.none);
            }
        }

    }


    public void setCurrentRequestTime(long requestStartTime) {
        this.requestStartTime = requestStartTime;
    }

    /**
     * Also updates requestStartTime, so callbacks from earlier requests stop matching.
     */
    public void setLastRequestTime(long lastRequestTime) {
        this.lastRequestTime = lastRequestTime;
        setCurrentRequestTime(lastRequestTime);
    }


    /**
     * Returns true only when the state is Loaded, the type is admob and an ad is held. The
     * listener is stored only when the state is Loaded, and it later receives onDismissed. In any
     * other state this returns false without starting a load.
     */
    public boolean show(@Nullable ResultListener listener) {
        if (getState() == InterstitialState.Destroyed) {
            throw new IllegalStateException("Calling SmartInterstitial.show() after destroy().");
        }

        if (getState() == InterstitialState.Loaded) {
            this.listener = listener;
            switch (getAdType()) {
                case admob:
                    if (interstitialAd != null) {

                        FullScreenContentCallback fullScreenCallback = new FullScreenCallback();
                        interstitialAd.setFullScreenContentCallback(fullScreenCallback);

                        interstitialAd.show(activity);
                        // Showing keeps later load callbacks acceptable and lets the reload after
                        // dismissal bypass the throttle.
                        setState(InterstitialState.Showing);

                        return true;
                    } else {
                        return false;
                    }
            }
        } else if (getState() == InterstitialState.Created) {

        }

        return false;
    }


    public boolean matchesAdTypes(String types) {
        String[] typesArr = splitAdTypes(types);
        return Arrays.equals(typesArr, adTypes);
    }

    /**
     * Replaces the activity used for loading and showing, cancels a pending refresh, and restarts
     * the chain from its first entry.
     */
    public void resume(Activity activity, String adTypes) {
        this.activity = activity;
        cancelRefresh();
        setAdTypesFromString(adTypes);
        loadAd(activity, InterstitialAdType.none);
    }

    /**
     * After this, show throws, load callbacks fail isCurrentRequest, and refreshes and
     * post-dismissal reloads do nothing because the activity is null.
     */
    public void destroy() {
        setState(InterstitialState.Destroyed);
        interstitialAd = null;
        activity = null;
    }

    public String[] getAdTypes() {
        return adTypes;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public InterstitialAdType getAdType() {
        return adType;
    }

    public long getRequestStartTime() {
        return requestStartTime;
    }

    public long getLastRequestTime() {
        return lastRequestTime;
    }

    public InterstitialState getState() {
        return state;
    }

    private void setState(InterstitialState state) {
        this.state = state;
    }

    public void setAdTypesFromString(String adTypes) {
        setAdTypes(splitAdTypes(adTypes));
    }

    public void setAdTypes(String[] adTypes) {
        this.adTypes = adTypes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdType(InterstitialAdType adType) {
        this.adType = adType;
    }
}
