/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging), which Maven Central does not serve.
 * There is no push server: tokens are made here, and messages come from whoever starts the service.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message, read from the extras of the intent that delivers it: "from" is the sender,
 * "notification.body" the text of its notification, if it has one, and every other extra is data.
 */
public class RemoteMessage {
    private static final String FROM = "from";
    private static final String NOTIFICATION_BODY = "notification.body";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString(FROM);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            // Only these two keys are left out; the real message also drops reserved keys, such as
            // those starting with google. or gcm.
            if (!key.equals(FROM) && !key.equals(NOTIFICATION_BODY)) {
                Object value = extras.get(key);
                data.put(key, value == null ? null : value.toString());
            }
        }
        return data;
    }

    public Notification getNotification() {
        String body = extras.getString(NOTIFICATION_BODY);
        return body == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
