/*
 * Stand-in for Google's User Messaging Platform (user-messaging-platform), which Maven Central does
 * not serve. With no consent server, consent is "not required": no form is ever shown.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** What is known of the user's consent: nothing until an update has answered "not required". */
public final class ConsentInformation {
    private volatile boolean updated;

    ConsentInformation() {
    }

    /**
     * The failure listener is never called and the parameters are ignored; the real update asks a
     * server and can fail.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = true;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    /** Ads may be requested once consent is known not to be required. */
    public boolean canRequestAds() {
        return updated;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
