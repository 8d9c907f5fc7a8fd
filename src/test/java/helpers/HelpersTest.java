/*
 * Exercises the shared helper classes against a plain activity and a SearchManager set up by
 * SearchManagerTest. It covers the download dialog's text and the service requests behind its two
 * buttons, the notification title, the product page URL, and the ads check when no ad unit is
 * configured.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.dictionary.config.SearchManager;
import app.dictionary.config.SearchManagerTest;
import com.fenlerel.ixbeto.viewer.DownloadService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shared helpers: the download dialog, notification titles, the product page, the ads decision. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Both fields are rebuilt for each test, since JUnit creates a new instance per test.
     */
    final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    final SearchManager manager = SearchManagerTest.freshManager(screen);

    @Test
    public void downloadDialogStartsOrStopsTheDownload() {
        File part = new File(manager.getDownloadDir(), "sample.pdb.part");
        // 52428800 bytes is 50 × 1024 × 1024, shown as "50.0 MB" in the message.
        DialogHelper.showDownloadDialog(screen, null, 52428800);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The dictionary is 50.0 MB. Download it now?", shadowOf(dialog).getMessage().toString());
        // Confirming sends a RESUME request to DownloadService, and the download directory must
        // exist by then.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request is read from the activity's own started-service record.
        Intent resume = shadowOf(screen).getNextStartedService();
        assertEquals("com.fenlerel.ixbeto.RESUME", resume.getAction());
        assertEquals(DownloadService.class.getName(), resume.getComponent().getClassName());
        assertTrue(new File(manager.getDownloadDir()).isDirectory());

        // A second dialog's negative button sends STOP instead.
        DialogHelper.showDownloadDialog(screen, null, 1024);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.fenlerel.ixbeto.STOP", shadowOf(screen).getNextStartedService().getAction());
    }

    @Test
    public void notificationTitleNamesTheEdition() {
        assertEquals("Get elsevier.augra: ", NotificationHelper.getTitle(screen, manager));
    }

    @Test
    public void productPageCarriesTheAppAndDevice() {
        // The catalogue is read first, so the URL builder has the dictionary data it takes the
        // product name from.
        manager.getDictionaries(); // the catalogue, as read at start
        String url = ProductUrls.buildProductUrl(screen);
        // Each assertion passes the URL as its message, so a failure prints the whole string.
        assertTrue(url, url.startsWith("http://www.vendor.example/?productName="));
        assertTrue(url, url.contains("&os=Android+API+35&"));
        assertTrue(url, url.endsWith("&flavor=gplay"));
    }

    @Test
    public void noAdsWithoutAnAdUnitInTheCatalogue() {
        assertFalse(ImageUtils.isAdsConfigured(screen));
    }
}
