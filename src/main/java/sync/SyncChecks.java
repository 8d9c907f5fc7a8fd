/*
 * Reads the setting through the application's preferences on every call; nothing is cached here.
 */
package sync;

import com.fenlerel.android.BaseApplication;

/** Whether the app's login config syncs with the account server. */
public final class SyncChecks {
    private SyncChecks() {
    }

    public static boolean isEnabled() {
        return BaseApplication.getInstance().getPreferences().isSyncEnabled();
    }
}
