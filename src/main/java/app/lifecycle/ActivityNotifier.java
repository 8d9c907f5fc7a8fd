/*
 * Lazily creates a single ActivityCallback and forwards dispatched activities to it. It only ever
 * creates NoOpActivityCallback, so dispatch does nothing.
 */
package app.lifecycle;

import android.app.Activity;

public class ActivityNotifier {
    private static ActivityCallback instance;

    private static ActivityCallback getInstance() {
        if (instance == null) {
            synchronized (ActivityNotifier.class) {
                if (instance == null) {
                    instance = new NoOpActivityCallback();
                }
            }
        }

        return instance;
    }

    public static void dispatch(Activity activity) {
        getInstance().onActivity(activity);
    }
}
