/*
 * Forwards each activity to a lazily created tracker. The field is only ever set to a
 * NoOpActivityTracker, so trackActivity has no effect.
 */
package app.lifecycle;

import android.app.Activity;

public class ActivityDispatcher {
    private static ActivityTracker instance;

    public static void trackActivity(Activity activity) {
        ActivityTracker dispatcher = getTracker();
        dispatcher.onActivity(activity);
    }

    private static ActivityTracker getTracker() {
        if (instance == null) {
            synchronized (ActivityDispatcher.class) {
                // The second check stops a thread that waited on the lock from replacing an
                // instance already built.
                if (instance == null) {
                    instance = new NoOpActivityTracker();
                }
            }
        }

        return instance;
    }
}
