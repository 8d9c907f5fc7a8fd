/*
 * Registers one shared-preferences backup helper, under the key "bookmarks", that covers two
 * preference files, and offers a static call that tells the backup service the data changed.
 */
package com.fenlerel.ixbeto.registration;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/** Backs up the bookmark tree (both bookmark preference files) with Android's backup service. */
public class MSBackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        addHelper("bookmarks", new SharedPreferencesBackupHelper(this,
                "com.fenlerel.ixbeto.viewer.IxbeToApp#bookmarks",
                "com.fenlerel.ixbeto.viewer.IxbeToApp#bookmarks.dirty"));
    }

    /** Tells the backup service that the bookmarks changed. */
    public static void requestBackup(Context context) {
        // Only marks the data as changed; the backup service decides when the helper registered in
        // onCreate actually runs.
        new BackupManager(context).dataChanged();
    }
}
