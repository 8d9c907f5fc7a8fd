/*
 * Subscribes the app to a push topic named after its package name plus a fixed suffix, logging any
 * failure instead of throwing. It then refreshes the device info provider when one is set, whether
 * or not the subscription worked.
 */
package push.topic;

import app.utils.AssertHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.fenlerel.android.BaseApplication;

import app.metrics.DeviceUsageReporter;

public class TopicSubscriber {

    public static void subscribe() {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        try {
            if (firebaseMessaging != null) {
                firebaseMessaging.subscribeToTopic(BaseApplication.getInstance().getPackageName() + "~generic");
            }
        } catch (Throwable e) {
            AssertHelper.logWarning(e);
        }

        DeviceUsageReporter.DeviceInfoProvider dip = DeviceUsageReporter.infoProvider;
        if (dip != null) {
            dip.refresh();
        }
    }
}
