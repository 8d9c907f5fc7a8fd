/*
 * Drives the manage-space screen twice: first it deletes a 3 MB file written into the offline
 * dictionary directory, then it deletes all data and checks that only the trial preferences file
 * survives. Because the screen ends the process after its positive button, confirm installs a
 * SecurityManager that turns System.exit into a SecurityException and removes it again in finally,
 * so the JVM running the tests keeps going.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;

import com.fenlerel.ixbeto.ManageActivity;

import app.dictionary.config.SearchManager;

/** Manage space, as Android's app settings open it: delete the offline dictionary, or all data. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceTest extends ScreensBase {

    /** Presses the dialog's OK; the app then ends its process, which is stopped here. */
    private static void confirm(ManageActivity manage, int button) {
        manage.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // checkExit throws with the status in its message, while checkPermission allows everything
        // else, so only exiting is stopped.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Reached only if no exit happened while the looper ran the button's work; an
            // AssertionError is not a SecurityException, so it passes the catch and fails the
            // test.
            throw new AssertionError("the process did not end");
        } catch (SecurityException ended) {
            // The process must end with status 0.
            assertEquals("exit 0", ended.getMessage());
        } finally {
            // Restoring null removes the manager before the next test or the JVM's own exit.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void deleteOfflineDictionaryThenAllData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File db = new File(SearchManager.getInstance(app).getDbDirectory(), "sample.pdb");
        db.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(db)) {
            // 3 * 1024 * 1024 zero bytes make the size label read exactly 3.00 MB.
            out.write(new byte[3 * 1024 * 1024]);
        }
        // Both preference files are written so that both exist; only TRIAL_PREFS is expected to
        // outlive deleting all data.
        app.getSharedPreferences("TRIAL_PREFS", Context.MODE_PRIVATE).edit().putInt("days", 7).commit();
        IxbeToApp.getHistoryPreferences(app).edit().putInt("count", 0).commit();

        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        assertEquals("3.00 MB", ((TextView) manage.findViewById(R.id.offline_db_size)).getText().toString());
        // The number before the total label's first space must lie from 3 up to below 4, so
        // everything besides the 3 MB file adds less than 1 MB.
        float total = Float.parseFloat(((TextView) manage.findViewById(R.id.total_size)).getText().toString().split(" ")[0]);
        assertTrue(total >= 3 && total < 4);

        confirm(manage, R.id.delete_offline_db);
        assertFalse(db.exists());

        // A new screen is built for the second deletion, as the first one's confirmed action ended
        // in exit.
        manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        confirm(manage, R.id.delete_all_data);
        File prefs = new File(app.getCacheDir().getParent(), "shared_prefs");
        assertTrue(new File(prefs, "TRIAL_PREFS.xml").exists());
        String[] left = prefs.list();
        // So the history preferences, and any other file, are gone.
        assertEquals(1, left.length);
    }
}
