/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging), which Maven Central does not serve.
 * There is no push server: tokens are made here, and messages come from whoever starts the service.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Hands out this app's registration token: one per Firebase app, new after it is deleted. */
public class FirebaseMessaging {
    private static final Map<FirebaseApp, FirebaseMessaging> instances = new HashMap<>();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return getInstance(FirebaseApp.getInstance(FirebaseApp.DEFAULT_APP_NAME));
    }

    static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        return instances.computeIfAbsent(app, key -> new FirebaseMessaging());
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            // A random UUID stands in for the token the real client fetches from the push server.
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    /** Topic messages would come from the push server, which is not here; the request just completes. */
    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }
}
