/*
 * Callback that ignores every Activity; ActivityNotifier uses it as its only instance.
 */
package app.lifecycle;

import android.app.Activity;

public class NoOpActivityCallback implements ActivityCallback {
    @Override
    public void onActivity(Activity activity) {}
}
