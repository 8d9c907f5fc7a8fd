package com.fenlerel.connect.client.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenlerel.android.BaseApplication;

import logging.FeatureFlags;

public class PushListenerService extends FirebaseMessagingService
{

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called when message is received.
	 *
	 * @param message
	 *            Object representing the message received from Firebase Cloud
	 *            Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		FeatureFlags.log("PushListenerService",
						  "Message from: " + message.getFrom());
		// Check if message contains a notification payload.
		if (message.getNotification() != null) {
			// The notification payload is optional; data-only messages skip this log but still
			// reach the data store.
			FeatureFlags.log("PushListenerService",
							  "Message Notification Body: "
									  + message.getNotification().getBody());
		}

		FeatureFlags.log("PushListenerService",
						  "Message Notification Data: " + message.getData());

		// Push handling is delegated to the application's data store, so the service itself keeps
		// no state; the log lines above only trace what arrived.
		BaseApplication.getDataStore().onPushMessage(message, this);
	}

	/**
	 * Called when the registration token is updated.
	 */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		// Token refreshes go to the same data store as messages, which owns registration of the
		// new token.
		BaseApplication.getDataStore().handleNewToken(token, this);
	}
}
