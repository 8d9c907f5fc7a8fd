/*
 * Stores the acceptance time as wall-clock milliseconds in the private "eula" preferences. apply
 * writes asynchronously, and each call overwrites the previous time.
 */
package eula;

import android.content.Context;

/**
 * When the licence agreement was accepted on this device.
 */
public class EulaStore {

    public static void markAccepted(Context context) {
        context.getSharedPreferences("eula", Context.MODE_PRIVATE).edit()
                .putLong("accepted-at", System.currentTimeMillis()).apply();
    }
}
