/*
 * Drives the User Messaging Platform consent request and shows its consent form when one is
 * needed. requestConsentInfo sets status to InfoRequested and sends the request, whose callbacks
 * move status to InfoObtained or InfoObtainFailed. showConsentFormWhenReady shows the form at once
 * if info is already obtained, or waits for the next status change through a one-shot
 * statusListener. After the form is dismissed, listeners get onSubscriptionChanged with the new
 * ads-allowed value. Both dismissal and request failure then call onPurchasesUpdated on every
 * listener.
 */
package com.fenlerel.ixbeto.monetization;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import app.billing.BillingStateListener;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.fenlerel.android.BaseApplication;

import java.util.ArrayList;

public class ConsentManager {
    private static final String TAG = "b";

    /**
     * Stages of the consent flow; isFormReady treats ConsentFormLoaded and InfoObtainFailed as
     * finished.
     */
    private enum ConsentStatus {
        None,
        InfoRequested,
        InfoObtained,
        InfoObtainFailed,
        ConsentFormLoaded,
    }

    private static volatile ConsentManager instance = null;

    /**
     * Cached canRequestAds result. It is set directly after the request is sent, and again, with
     * listener notification, when the form is dismissed.
     */
    private boolean adsAllowed = false;
    private ConsentStatus status = ConsentStatus.None;
    /**
     * One-shot callback installed while info is pending; handlePendingStatus clears it after the
     * first status change it sees.
     */
    private ConsentStatusListener statusListener = null;
    private final ConsentInformation consentInfo;
    private final @NonNull ArrayList<BillingStateListener> listeners = new ArrayList<>();

    public static @NonNull ConsentManager getInstance() {
        if (instance == null)
            synchronized (ConsentManager.class) {
                instance = new ConsentManager();
            }

        return instance;
    }

    public void addListener(@NonNull BillingStateListener listener) {
        listeners.add(listener);
    }

    public boolean isAdsAllowed() {
        return adsAllowed;
    }

    private void setAdsAllowed(boolean adsAllowed) {
        this.adsAllowed = adsAllowed;
        notifyAdsAllowed(adsAllowed);
    }

    public boolean isFormReady() {
        return status == ConsentStatus.ConsentFormLoaded
                || status == ConsentStatus.InfoObtainFailed;
    }

    /**
     * In any state other than InfoObtained or InfoRequested nothing happens, so a call before
     * requestConsentInfo or after the form stage shows nothing.
     */
    public void showConsentFormWhenReady(@NonNull Activity activity) {
        if (status == ConsentStatus.InfoObtained) {
            // consent info was obtained earlier ->
            // skip waiting and attempt to load and show the form
            showConsentFormIfRequired(activity);
        } else if (status == ConsentStatus.InfoRequested) {
            // consent info is being requested ->
            // register itself as a listener to handle the update callbacks
            // who will attempt to load and show the form upon completion
            statusListener = status -> handlePendingStatus(activity, status);
        }
    }

    public void removeListener(@NonNull BillingStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Status becomes InfoRequested before the request goes out, so a later
     * showConsentFormWhenReady registers to wait.
     */
    public void requestConsentInfo(@NonNull Activity activity) {
        var params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false).build();

        setStatus(ConsentStatus.InfoRequested);

        consentInfo.requestConsentInfoUpdate(activity, params,
                () -> ConsentManager.this.onInfoObtained(),
                error -> ConsentManager.this.onInfoObtainFailed(error));

        // Read right after sending, before any callback has run, and set on the field directly, so
        // no listener is notified here.
        adsAllowed = consentInfo.canRequestAds();
    }

    public ConsentManager() {
        consentInfo = UserMessagingPlatform.getConsentInformation(BaseApplication.getInstance());
    }

    /**
     * Any status other than InfoObtained, such as InfoObtainFailed, only unregisters without
     * showing a form.
     */
    private void handlePendingStatus(Activity activity, ConsentStatus status) {
        if (status == ConsentStatus.InfoObtained) {
            // consent info was obtained -> attempt to load and show the form
            showConsentFormIfRequired(activity);
        }

        // unregister itself as a status listener
        statusListener = null;
    }

    /**
     * The error is only logged, and ads-allowed is still refreshed from canRequestAds either way.
     */
    private void onConsentFormDismissed(FormError error) {
        if (error != null) {
            // consent form error, proceed without user consent
            var message = String.format("%s: %s",
                    error.getErrorCode(), error.getMessage());
            Log.w(TAG, message);
        }

        // update ads allowed
        setAdsAllowed(consentInfo.canRequestAds());

        // ConsentFormLoaded makes isFormReady true, so listeners then get onPurchasesUpdated.
        setStatus(ConsentStatus.ConsentFormLoaded);

        if (isFormReady()) {
            notifyFormLoaded();
        }
    }

    private void onInfoObtained() {
        setStatus(ConsentStatus.InfoObtained);
    }

    /**
     * InfoObtainFailed counts as ready, so listeners get onPurchasesUpdated without any form being
     * shown.
     */
    private void onInfoObtainFailed(FormError error) {
        var message = String.format("%s: %s",
                error.getErrorCode(), error.getMessage());
        Log.w(TAG, message);

        setStatus(ConsentStatus.InfoObtainFailed);

        if (isFormReady()) {
            notifyFormLoaded();
        }
    }

    /**
     * The platform decides whether a form is needed, and its callback runs onConsentFormDismissed
     * in both cases.
     */
    private void showConsentFormIfRequired(Activity activity) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                error -> ConsentManager.this.onConsentFormDismissed(error));
    }

    /**
     * BillingStateListener.onSubscriptionChanged carries the ads-allowed flag here.
     */
    private void notifyAdsAllowed(boolean adsAllowed) {
        for (var listener : listeners)
            listener.onSubscriptionChanged(adsAllowed);
    }

    private void notifyFormLoaded() {
        for (var listener : listeners)
            listener.onPurchasesUpdated();
    }

    /**
     * Each status change is forwarded to the pending statusListener, if one is set.
     */
    private void setStatus(ConsentStatus status) {
        this.status = status;

        if (statusListener != null) {
            statusListener.onStatusChanged(status);
        }
    }

    private interface ConsentStatusListener {
        void onStatusChanged(@NonNull  ConsentStatus status);
    }
}
