/*
 * Receives one Activity; ActivityDispatcher routes every tracked activity here.
 */
package app.lifecycle;

import android.app.Activity;

public interface ActivityTracker {
    void onActivity(Activity activity);
}
