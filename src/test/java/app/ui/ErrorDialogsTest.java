/*
 * Checks the title and message of the dialog shown for each kind of lookup error, and the side
 * effects of the damaged-cache case. Every case goes through shown(), which raises the dialog,
 * reads it back as "Title: Message", dismisses it and resets the shadow, so each case starts with
 * no latest dialog. The static showing flag is cleared before each test so a value left by an
 * earlier test in the same process does not carry over.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.codec2.ResourceException;
import app.dictionary.config.SearchManager;
import app.dictionary.config.SearchManagerTest;
import search.SearchException;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dialogs that tell of a failed lookup, by the kind of error. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogsTest {
    /**
     * setup() drives the activity through create, start and resume, so the dialogs have a live
     * activity to attach to.
     */
    final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    /** The dialog shown last in this process is gone. */
    @org.junit.Before
    public void noDialogShowing() {
        ErrorDialogs.dialogShowing = false;
    }

    String shown(Throwable error) {
        ErrorDialogs.showError(screen, error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Joining title and message lets each case compare one string, for example "Error:
        // Unexpected" for a RuntimeException whose message is "Unexpected".
        String text = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        dialog.dismiss();
        // Idling the main looper lets the dismissal finish. The reset then clears the latest
        // dialog, so the final check can see null when showError shows nothing.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        return text;
    }

    @Test
    public void errorsShownByKind() throws Exception {
        assertEquals("Error: The search failed. Please try again.", shown(new SearchException(8)));
        assertEquals("Error: Unexpected", shown(new RuntimeException("Unexpected")));

        // damaged cache: it is cleared, and the screen says so
        SearchManager manager = SearchManagerTest.freshManager(screen);
        // A file placed in the cache directory gives the clearing something to remove, and the
        // check after the call confirms it is gone.
        File record = new File(manager.getCachePathValue(), "REC_0");
        assertTrue(record.createNewFile());
        assertEquals("Error: The stored dictionary data was damaged and has been cleared. Please open the dictionary again.",
            shown(new ResourceException("http://localhost:8780/")));
        assertFalse(record.exists());
        // Besides the dialog, the damaged-cache case also starts an activity with this action.
        assertEquals("com.fenlerel.ixbeto.intent.action.CACHE_INDEX_DIALOG", shadowOf(screen).getNextStartedActivity().getAction());

        // a failed download without a connection
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, an IOException gets the connection dialog rather than its own
        // message "refused".
        assertEquals("No connection: No internet connection. Please connect and try again.", shown(new IOException("refused")));

        // messages about the index are not shown
        ErrorDialogs.showError(screen, new IllegalStateException("bad index"));
        // This null depends on the reset done in the earlier shown() calls; it shows that no new
        // dialog was raised.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
