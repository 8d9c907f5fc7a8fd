/*
 * Shows a rotating banner slot that walks a dash-separated list of ad network names, loading an
 * AdMob banner, an AdMob native ad or a fallback image, and moves on to the next entry whenever a
 * load fails. resumeWithTypes sets the list and starts from its first entry. Each request helper
 * hides every child and stamps the request with the current time, and the listener callbacks act
 * only if the banner is still resumed and their stamp matches the shared lastRequestTime. Once the
 * last configured entry has been tried, a Handler reposts the walk after 30 seconds while the view
 * stays resumed.
 */
package com.fenlerel.libs.msbase.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.fenlerel.libs.msbase.R;

import app.ads.BannerListener;
import app.device2.Connectivity;

import java.util.Arrays;

/**
 * The banner, fallback image and native container are created once in setupViews and switched by
 * visibility; only the native ad view is re-inflated, once for each accepted native load.
 */
public class SmartAdBanner extends FrameLayout implements View.OnClickListener {

    /**
     * Only Resumed is checked: RefreshTask and both listeners act only in that state, so pause,
     * stop and destroy2 all silence pending work.
     */
    public enum BannerState {
        NotInit,
        Initialized,
        Resumed,
        Paused,
        Stopped,
        Destroyed
    }

    /**
     * Names must match the entries of the type string exactly, since they are looked up with
     * valueOf and compared with name(); none marks both the start and the end of the chain.
     */
    public enum BannerAdType {
        none,
        admob,
        admob_n,
        ms,
        huawei
    }

    private String adUnitIdAdMob;
    private String adUnitIdAdMobNative;

    /**
     * Ordered fallback chain parsed from the type string; null when that string was empty.
     */
    private String[] adTypes;
    /**
     * Stamp of the most recent request of either format; both listeners compare their own stamp
     * against it, so a new native request makes a pending banner callback stale and the reverse.
     */
    private long lastRequestTime;
    /**
     * Per-format stamps used only for the 1.5-second throttle; -1 means never requested.
     */
    private long lastRequestTimeAdMob;
    private long lastRequestTimeAdMobNative;
    private BannerState state;
    /**
     * Set when a load is accepted; destroyAdView resets it to none if it was admob.
     */
    private BannerAdType lastLoadedType;

    /**
     * Lets a throttled loadAdMob re-show the last accepted banner instead of the fallback image.
     */
    private boolean adMobLoaded;

    private ImageView fallbackImage;
    private AdView adView;
    /**
     * An inflated copy of the native layout added as a child in setupViews; a throttled native
     * load makes it visible again.
     */
    private FrameLayout nativeContainer;

    private BannerListener listener;
    private NativeAdListener nativeAdListener;
    /**
     * Replaced on each accepted native load, with the old one removed and destroyed first.
     */
    private NativeAdView nativeAdView;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the view, and refreshes run on that thread.
     */
    private Handler handler;
    private Runnable refreshRunnable;

    /**
     * Attributes are read before setupViews because createAdView needs the AdMob unit id; every
     * stamp starts at -1 so the first request of each format is not throttled.
     */
    public SmartAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setState(BannerState.NotInit);
        setLastLoadedType(BannerAdType.none);
        setLastRequestTimeAdMob(-1);
        setLastRequestTimeAdMobNative(-1);
        setLastRequestTimeAdmost(-1);
        setLastRequestTimeFacebook(-1);
        setLastRequestTimeFacebookNative(-1);
        readAttributes(context, attrs);
        setupViews(context);
        // Leaves every child GONE until a resume picks what to show.
        hideAllAds();
        setState(BannerState.Initialized);
        adMobLoaded = false;
        //init scheduler
        handler = new Handler();
        refreshRunnable = new RefreshTask();
    }

    /**
     * Restarts the chain from its first entry; it is skipped unless the banner is resumed, so a
     * refresh posted before pause, stop or destroy2 does nothing.
     */
    private class RefreshTask implements Runnable {

        @Override
        public void run() {
            Context context = getContext();
            if (context != null) {
                if (isResumed())
                    loadAd(context, BannerAdType.none);
            }
        }

    }

    /**
     * Fills the inflated native layout from the loaded ad and registers each asset view with the
     * NativeAdView; setNativeAd comes last, so every view is registered by the time the ad is
     * bound.
     */
    private void populateNativeAdView(Context context, NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        final TextView headlineView = adView.findViewById(R.id.ad_headline);
        Button callToActionButton = adView.findViewById(R.id.ad_call_to_action);
        final TextView advertiserView = adView.findViewById(R.id.ad_advertiser);
        final TextView priceView = adView.findViewById(R.id.ad_price);
        RatingBar ratingBar = adView.findViewById(R.id.ad_stars);

        advertiserView.setText(nativeAd.getAdvertiser());
        headlineView.setText(nativeAd.getHeadline());
        callToActionButton.setText(nativeAd.getCallToAction());

        // A null price leaves the field's previous text; an empty one shows the localized free
        // string in upper case.
        CharSequence priceTxt = nativeAd.getPrice();
        if (priceTxt != null) {
            if (priceTxt.length() > 0)
                priceView.setText(priceTxt);
            else
                priceView.setText(context.getString(R.string.free).toUpperCase());
        }


        // With a star rating, the rating bar takes the advertiser line's place; INVISIBLE keeps
        // both views' space so the layout does not shift. The rating goes through its string form
        // to become a float, for example 4.5 to 4.5f.
        if (nativeAd.getStarRating() != null) {
            ratingBar.setRating(Float.valueOf(nativeAd.getStarRating().toString()));
            ratingBar.setVisibility(VISIBLE);
            advertiserView.setVisibility(INVISIBLE);
        } else {
            ratingBar.setVisibility(INVISIBLE);
            advertiserView.setVisibility(VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setMediaView(mediaView);
        adView.setHeadlineView(headlineView);
        adView.setCallToActionView(callToActionButton);
        adView.setPriceView(priceView);
        adView.setStarRatingView(ratingBar);
        adView.setAdvertiserView(advertiserView);
        adView.setNativeAd(nativeAd);
    }

    /**
     * Either attribute may be missing, which leaves its unit id null; the TypedArray is recycled
     * in finally even if reading throws.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SmartAdBanner, 0, 0);

        try {
            String adIdAdMob = a.getString(R.styleable.SmartAdBanner_adUnitIdAdMob);
            String adIdAdMobNative = a.getString(R.styleable.SmartAdBanner_adUnitIdAdMobNative);

            setAdUnitIdAdMob(adIdAdMob);
            setAdUnitIdAdMobNative(adIdAdMobNative);

        } finally {
            a.recycle();
        }
    }

    private void cancelRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Posts RefreshTask 30000 ms from now; resumeWithTypes cancels first so a resume does not
     * leave an earlier refresh pending.
     */
    private void scheduleRefresh() {
        handler.postDelayed(refreshRunnable, 30000);
    }

    /**
     * adType is the entry just tried, or none to start from the top. If it is the last configured
     * entry, only a refresh is scheduled; otherwise the next usable entry after it is loaded.
     * Example with types admob-admob_n: loadAd(none) resolves to admob, an AdMob failure calls
     * loadAd(admob) which resolves to admob_n, and a native failure calls loadAd(admob_n), which
     * matches the last entry and waits 30 s.
     */
    private void loadAd(Context context, BannerAdType adType) {
        // Made visible before deciding, so the offline and fallback paths also show the slot.
        setVisibility(VISIBLE);

        if (adType == getLastAdFromConfig()) {
            scheduleRefresh();
        } else {
            // When offline, the fallback image is shown and no refresh is scheduled on this path.
            if (Connectivity.isConnected(context)) {
                BannerAdType tmpAdType = resolveAdType(adType);
                switch (tmpAdType) {
                    case admob:
                        loadAdMob(context);
                        break;
                    case admob_n:
                        loadAdMobNative(context);
                        break;
                    case ms:
                        showFallbackImage();
                        break;
                    case huawei:
                        loadHuawei(context);
                        break;
                    // Reached when no entry resolves, for example when the type string was empty
                    // and adTypes is null. The banner is paused and then stopped, ending in
                    // Stopped with every child hidden, so refreshes and callbacks stop acting.
                    default:
                        pause();
                        stop();
                        break;
                }
            } else {
                hideAllAds();
                showFallbackImage();
            }
        }

    }

    /**
     * Requests a banner unless one was sent within 1.5 s, showing the fallback image while the
     * request is pending; the callback later swaps in the banner. A throttled call re-shows the
     * last accepted banner if there is one.
     */
    private void loadAdMob(Context context) {
        hideAllAds();
        if (canRequestAdMob()) {
            setLastRequestTimeAdMob(System.currentTimeMillis());
            // The listener carries this request's stamp, so a result that arrives after a newer
            // request is ignored.
            adView.setAdListener(new AdMobListener(context, getLastRequestTimeAdMob()));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            showFallbackImage();
        } else {
            if (adMobLoaded) {
                showAdMobView();
            } else {
                showFallbackImage();
            }
        }
    }

    /**
     * Only notifies the listener, then continues the chain with the entry after huawei, or
     * schedules a refresh when huawei is the last entry.
     */
    private void loadHuawei(Context context) {
        if (listener != null) {
            listener.onBannerShow();
        }
        this.loadAd(context, BannerAdType.huawei);
    }

    /**
     * Same throttle as loadAdMob, but builds an AdLoader whose single listener handles both the
     * loaded native ad and a failure.
     */
    private void loadAdMobNative(Context context) {
        hideAllAds();
        if (canRequestAdMobNative()) {
            setLastRequestTimeAdMobNative(System.currentTimeMillis());
            String adId = getAdUnitIdAdMobNative();
            AdLoader.Builder builder = new AdLoader.Builder(context, adId);

            // The previous listener is released before it is replaced; its destroy has nothing to
            // release.
            if (nativeAdListener != null) {
                nativeAdListener.destroy();
            }

            nativeAdListener = new NativeAdListener(context, getLastRequestTimeAdMobNative());
            builder.forNativeAd(nativeAdListener);

            // Native video starts muted, and the AdChoices icon goes in the top right corner.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            com.google.android.gms.ads.nativead.NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader loader = builder.withAdListener(nativeAdListener)
                    .build();

            loader.loadAd(new AdRequest.Builder().build());
        } else {
            // When throttled, the container and the last native view are shown again instead of
            // sending another request within 1.5 s.
            this.nativeContainer.setVisibility(VISIBLE);
            if (nativeAdView != null)
                nativeAdView.setVisibility(VISIBLE);
        }
    }

    /**
     * True for a first request (-1) or when more than 1500 ms have passed. Example: a stamp of
     * 10000 with now at 11000 gives 1000, not stale; now at 11600 gives 1600, stale.
     */
    private boolean isRequestStale(long lastRequestTime) {
        boolean firstRequest = lastRequestTime == -1;
        long diffInMillis = System.currentTimeMillis() - lastRequestTime;
        boolean requestIsStale = diffInMillis > 1500;
        return firstRequest || requestIsStale;
    }

    private boolean canRequestAdMob() {
        return isRequestStale(lastRequestTimeAdMob);
    }

    private boolean canRequestAdMobNative() {
        return isRequestStale(lastRequestTimeAdMobNative);
    }

    private void showAdMobView() {
        if (adView != null) {
            adView.setVisibility(VISIBLE);
            // resume undoes the pause that hideAllAds applies through pauseAdView.
            adView.resume();
            requestLayout();
        }
    }

    private void showFallbackImage() {
        if (fallbackImage != null) {
            fallbackImage.setVisibility(VISIBLE);
            requestLayout();
        }
    }

    // ================ GETTER ===========================
    private BannerAdType getLastAdFromConfig() {
        // Returns the enum for the last entry, or null when the list is null or empty or ends with
        // an unknown name; in that case loadAd never treats the chain as exhausted.
        if (adTypes != null && adTypes.length > 0) {
            String lastAd = adTypes[adTypes.length - 1];
            try {
                return BannerAdType.valueOf(lastAd);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    private BannerAdType getLastLoadedType() {
        return lastLoadedType;
    }

    private long getLastRequestTime() {
        return lastRequestTime;
    }

    private long getLastRequestTimeAdMob() {
        return lastRequestTimeAdMob;
    }

    private long getLastRequestTimeAdMobNative() {
        return lastRequestTimeAdMobNative;
    }


    // ================ CREATOR =========================
    private NativeAdView createNativeAdView(Context context) {
        // Inflated without a parent, so callers add it themselves; setupViews keeps one copy as
        // nativeContainer, and each native load inflates a fresh one.
        NativeAdView nativeAdView = (NativeAdView) LayoutInflater.from(context).inflate(R.layout.native_ad_view, null);
        return nativeAdView;
    }


    /**
     * Destroys any banner already held, then returns a centered, full-width SMART_BANNER for the
     * configured unit id. It returns null when no unit id was set, and setupViews then adds no
     * banner child.
     */
    private AdView createAdView(Context context) {
        // Destroy existing ad first
        if (adView != null) {
            destroyAdView();
        }

        AdView adView = null;
        if (getAdUnitIdAdMob() != null) {
            adView = new AdView(context);
            FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            adView.setLayoutParams(params);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setBackgroundResource(R.color.banner_background);
            adView.setAdUnitId(getAdUnitIdAdMob());
        }
        return adView;
    }

    /**
     * Taps on the fallback image reach the listener through onClick.
     */
    private ImageView createFallbackImage(Context context) {
        ImageView fallbackImage = new ImageView(context);
        fallbackImage.setImageResource(R.drawable.banner_fallback);
        fallbackImage.setBackgroundResource(R.color.banner_background);
        fallbackImage.setOnClickListener(this);
        return fallbackImage;
    }


    private void destroyAdView() {
        if (adView != null) {
            adView.destroy();

            // Only an admob last-loaded type is reset, so a native result stays recorded when the
            // banner is destroyed.
            if (getLastLoadedType() == BannerAdType.admob) {
                setLastLoadedType(BannerAdType.none);
            }
        }
    }

    /**
     * Returns the entry after currentAdType in adTypes. A type not in the list, such as none,
     * gives index -1, so the first entry is returned; the last entry yields none; a null list or
     * type returns currentAdType unchanged. An unknown name is logged and currentAdType is
     * returned, so the caller makes no progress on that step.
     */
    private BannerAdType nextAdType(BannerAdType currentAdType) {
        BannerAdType nextType = currentAdType;

        if (adTypes != null && currentAdType != null) {
            int index = -1;
            for (int i = 0; i < adTypes.length; i++) {
                String adType = adTypes[i];
                if (currentAdType.name().equals(adType)) {
                    index = i;
                    break;
                }
            }

            boolean hasNext = index < adTypes.length - 1;
            if (hasNext) {
                try {
                    nextType = BannerAdType.valueOf(adTypes[index + 1]);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            } else {
                nextType = BannerAdType.none;
            }
        }

        return nextType;
    }


    /**
     * Steps along the chain up to six times until it finds an entry that can load: admob or
     * admob_n with a non-empty unit id, or huawei. Example: types ms-admob with an AdMob id,
     * starting from none, give ms on the first step (skipped) and admob on the second (chosen). If
     * nothing qualifies within six steps, the result is none.
     */
    private BannerAdType resolveAdType(BannerAdType currentAdType) {
        BannerAdType tmpAdType = currentAdType;
        boolean markedForLoad = false;

        for (int i = 0; i < 6; i++) {
            tmpAdType = nextAdType(tmpAdType);

            switch (tmpAdType) {
                case admob:
                    markedForLoad = isAdMobConfigured();
                    break;
                case admob_n:
                    markedForLoad = isAdMobNativeConfigured();
                    break;
                case huawei:
                    markedForLoad = true;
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
            tmpAdType = BannerAdType.none;
        }

        return tmpAdType;
    }

    /**
     * Null and empty unit ids both count as not configured.
     */
    private boolean isAdMobConfigured() {
        return !TextUtils.isEmpty(getAdUnitIdAdMob());
    }

    private boolean isAdMobNativeConfigured() {
        return !TextUtils.isEmpty(getAdUnitIdAdMobNative());
    }

    // ================ SETTERS =========================
    private void setLastLoadedType(BannerAdType lastLoadedType) {
        this.lastLoadedType = lastLoadedType;
    }


    /**
     * Each per-format setter also updates the shared stamp that the listeners compare against.
     */
    private void setLastRequestTimeAdMob(long timeMillis) {
        this.lastRequestTimeAdMob = timeMillis;
        this.lastRequestTime = timeMillis;
    }

    private void setLastRequestTimeAdMobNative(long timeMillis) {
        this.lastRequestTimeAdMobNative = timeMillis;
        this.lastRequestTime = timeMillis;
    }

    private void setLastRequestTimeAdmost(long timeMillis) {
        this.lastRequestTime = timeMillis;
    }


    private void setLastRequestTimeFacebook(long timeMillis) {
        this.lastRequestTime = timeMillis;
    }

    private void setLastRequestTimeFacebookNative(long timeMillis) {
        this.lastRequestTime = timeMillis;
    }

    private void setState(BannerState state) {
        this.state = state;
    }

    // ================ CLEANUP/PAUSE =========================
    private void pauseAdView() {
        // Hides and pauses the banner; showAdMobView resumes it.
        if (adView != null) {
            adView.setVisibility(GONE);
            adView.pause();
            requestLayout();
        }
    }

    private void hideNativeContainer() {
        if (nativeContainer != null) {
            nativeContainer.setVisibility(GONE);
            requestLayout();
        }
    }

    private void hideFallbackImage() {
        if (fallbackImage != null) {
            fallbackImage.setVisibility(GONE);
        }
    }

    /**
     * Hides every child, including the current native view; callers then show the one they want.
     */
    private void hideAllAds() {
        hideFallbackImage();
        pauseAdView();
        hideNativeContainer();
        if (nativeAdView != null) {
            nativeAdView.setVisibility(GONE);
        }
    }


    /**
     * Returns null for a null or empty string; otherwise the string is split on '-', so
     * "admob-admob_n" becomes [admob, admob_n].
     */
    private String[] splitAdTypes(String types) {
        String[] adTypes = null;
        if (!TextUtils.isEmpty(types)) {
            adTypes = types.split("-");
        }
        return adTypes;
    }


    /**
     * Only taps on the fallback image are forwarded.
     */
    @Override
    public void onClick(View v) {
        if (v == fallbackImage) {
            if (listener != null) {
                listener.onMobiBannerClick(v);
            }
        }
    }

    /**
     * Every size change, including the first layout, reports onBannerHide to the listener.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.onBannerHide();
        }
    }


    /**
     * removeAllViews runs first so the method can be called again. Children are added in the order
     * fallback, banner, native container, so later ones draw on top in this FrameLayout.
     */
    public void setupViews(Context context) {
        removeAllViews();

        this.fallbackImage = createFallbackImage(context);
        this.adView = createAdView(context);
        this.nativeContainer = createNativeAdView(context);

        addView(this.fallbackImage);

        if (this.adView != null) {
            addView(this.adView);
        }

        if (this.nativeContainer != null) {
            addView(this.nativeContainer);
        }
    }

    /**
     * An empty type string leaves adTypes null, so loadAd resolves to none and the banner ends up
     * stopped.
     */
    public void resume(Context context) {
        this.resumeWithTypes(context, "");
    }

    /**
     * Cancels any pending refresh and enters Resumed before loading, because the listeners and
     * RefreshTask act only while the banner is resumed.
     */
    public void resumeWithTypes(Context context, String types) {
        cancelRefresh();
        setState(BannerState.Resumed);
        setAdTypes(types);
        loadAd(context, BannerAdType.none);
    }

    /**
     * Unlike pause, this hides every child; the banner is not paused here.
     */
    public void stop() {
        setState(BannerState.Stopped);
        hideAllAds();
    }


    /**
     * Compares element by element and in order, so "admob-ms" matches only [admob, ms], and an
     * empty string matches when no list is set.
     */
    public boolean matchesAdTypes(String types) {
        String[] typesArr = splitAdTypes(types);

        return Arrays.equals(typesArr, adTypes);
    }

    //GETTERS
    public String[] getAdTypes() {
        return adTypes;
    }

    public String getAdUnitIdAdMob() {
        return adUnitIdAdMob;
    }

    public String getAdUnitIdAdMobNative() {
        return adUnitIdAdMobNative;
    }

    public BannerState getState() {
        return state;
    }
//  GETTERS

    public void destroy2() {
        // Leaving Resumed stops later callbacks and refreshes from loading or showing anything;
        // the banner, the native listener and the native view are then released.
        setState(BannerState.Destroyed);
        destroyAdView();

        if (nativeAdListener != null) {
            nativeAdListener.destroy();
        }

        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }
    }

    //SETTERS
    public void setAdTypes(String types) {
        // Does not reload; the new list takes effect on the next loadAd.
        setAdTypes(splitAdTypes(types));
    }

    public void setAdUnitIdAdMob(String adUnitIdAdMob) {
        this.adUnitIdAdMob = adUnitIdAdMob;
    }

    public void setAdUnitIdAdMobNative(String adUnitIdAdMobNative) {
        this.adUnitIdAdMobNative = adUnitIdAdMobNative;
    }


    public void setListener(BannerListener listener) {
        this.listener = listener;
    }
//  SETTERS


    public boolean isResumed() {
        return getState() == BannerState.Resumed;
    }

    /**
     * Pauses the banner but leaves all children visible.
     */
    public void pause() {
        setState(BannerState.Paused);
        if (adView != null) {
            adView.pause();
        }
    }

    public void setAdTypes(String[] adTypes) {
        this.adTypes = adTypes;
    }

    /**
     * Handles both the loaded ad and a failure for one native request, identified by the stamp it
     * was built with.
     */
    private class NativeAdListener extends AdListener implements NativeAd.OnNativeAdLoadedListener {
        private Context context;
        private long requestTime;

        private NativeAdListener(Context context, long requestTime) {
            this.context = context;
            this.requestTime = requestTime;
        }

        /**
         * False once the banner has left Resumed, or once any newer request, banner or native, has
         * replaced the shared stamp.
         */
        private boolean isCurrentRequest() {
            return isResumed() && requestTime == getLastRequestTime();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // A current failure moves the chain on to the entry after admob_n.
            if (isCurrentRequest()) {
                loadAd(context, BannerAdType.admob_n);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }


        @Override
        public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
            if (isCurrentRequest()) {

                setLastLoadedType(BannerAdType.admob_n);

                hideAllAds();

                // The previous native view is detached and destroyed before a fresh layout is
                // inflated, so only one populated native view is a child.
                if (nativeAdView != null) {
                    removeView(nativeAdView);
                    nativeAdView.destroy();
                }

                nativeAdView = createNativeAdView(context);
                addView(nativeAdView);

                populateNativeAdView(context, nativeAd, nativeAdView);
            }
        }

        private void destroy() {
            // Nothing to release.
        }
    }

    /**
     * Tracks one banner request by its stamp and moves the chain on when that request fails.
     */
    private class AdMobListener extends AdListener {
        private Context context;
        private long requestTime;

        private AdMobListener(Context context, long requestTime) {
            this.context = context;
            this.requestTime = requestTime;
        }

        private boolean isCurrentRequest() {
            return isResumed() && requestTime == getLastRequestTime();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // Cleared on any failure, current or not, so a throttled loadAdMob shows the fallback
            // image rather than a banner whose refresh failed.
            adMobLoaded = false;
            if (isCurrentRequest()) {
                loadAd(context, BannerAdType.admob);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            // Accepted only for the current request; a late result leaves adMobLoaded false, so a
            // throttled retry does not show it.
            if (isCurrentRequest()) {
                setLastLoadedType(BannerAdType.admob);
                hideAllAds();
                adMobLoaded = true;
                showAdMobView();
            } else {
                adMobLoaded = false;
            }
        }
    }
}
