/*
 * Stand-in for Google's User Messaging Platform (user-messaging-platform), which Maven Central does
 * not serve. With no consent server, consent is "not required": no form is ever shown.
 */
package com.google.android.ump;

/** Parameters of a consent update; none changes the answer, as consent is never required here. */
public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        /**
         * The flag is dropped; real parameters send it with the request.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
