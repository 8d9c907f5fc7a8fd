/*
 * Builds the push service with a new-token intent, delivers the intent, and checks that
 * DeviceUsageReporter now returns that token.
 */
package com.fenlerel.connect.client.push;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.metrics.DeviceUsageReporter;

/** A new push token handed to the app's push service is the token the app reports. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void newTokenIsReported() {
        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-1");
        // create() then startCommand() delivers the intent the way the system would, and
        // FirebaseMessagingService hands the new-token action to its token callback.
        Robolectric.buildService(PushListenerService.class, token).create().startCommand(0, 1);
        assertEquals("token-1", DeviceUsageReporter.getFirebaseToken());
    }
}
