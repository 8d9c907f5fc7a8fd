/*
 * Stand-in for Google's User Messaging Platform (user-messaging-platform), which Maven Central does
 * not serve. With no consent server, consent is "not required": no form is ever shown.
 */
package com.google.android.ump;

/** A consent form; none is ever shown. */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** @param error null when the form closed normally, as it always does here */
        void onConsentFormDismissed(FormError error);
    }
}
