package com.google.firebase.messaging;

import app.utils.AssertHelper;

import com.google.firebase.FirebaseApp;

public class MSConnectFirebaseApp {
    public static FirebaseMessaging getFirebaseMessaging() {
        try {
            // Looks up the app registered under the name "msc"; any failure, including a missing
            // app, is reported and yields null, so callers must handle null.
            return FirebaseMessaging.getInstance(FirebaseApp.getInstance("msc"));
        } catch (Throwable th) {
            AssertHelper.checkThrowableReported(th);
            return null;
        }
    }
}
