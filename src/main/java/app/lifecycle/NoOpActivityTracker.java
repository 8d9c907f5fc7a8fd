/*
 * Tracker that ignores every Activity; ActivityDispatcher uses it as its only instance.
 */
package app.lifecycle;

import android.app.Activity;

public class NoOpActivityTracker implements ActivityTracker {
    @Override
    public void onActivity(Activity activity) {}
}
