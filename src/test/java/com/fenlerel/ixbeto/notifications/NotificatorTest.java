/*
 * Starts the app by opening MainActivity with a search, served by a local DictionaryServer. It
 * waits until the dictionary reports words, then checks the notification jobs that start-up
 * scheduled. fire() runs NotificatorJobService for a job id, waits for the notification with the
 * given id and checks that it opens MainActivity. The server is stopped after each test.
 */
package com.fenlerel.ixbeto.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;

import app.dictionary.config.SearchManager;
import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;
import dictserver.DictionaryServer;

/** Notifications: scheduled as jobs when the app starts, fired by their job, each opening the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is where fire() looks up posted notifications by id.
     */
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    DictionaryServer server;

    @Before
    public void start() throws Exception {
        // The server serves the files under stubs/dictserver for the lookups the app makes at
        // start.
        server = new DictionaryServer(new File("stubs/dictserver"), 8780);
        // The notification permission is granted up front, so posting is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Opening the main screen with a search starts the app, and with it the scheduling of the
        // notification jobs.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra("query", "apple")).setup();
        // This polls at most 100 times, 50 ms apart (about five seconds), idling the main looper
        // each time so that callbacks run. It does not fail by itself; later asserts do.
        for (int i = 0; i < 100 && SearchManager.getInstance(app).getWordCount() <= 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the job as the job scheduler does, and returns the notification it posts. */
    private Notification fire(int jobId, int notificationId) throws Exception {
        NotificatorJobService service = Robolectric.buildService(NotificatorJobService.class).create().get();
        // Only the job id, the third argument, matters here; the other constructor arguments are
        // left null, zero or false.
        service.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null));
        // This polls up to 100 times, 20 ms apart (about two seconds), because the job may post
        // its notification asynchronously.
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(notificationId) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification notification = shadowOf(notifications).getNotification(notificationId);
        assertNotNull(notification);
        // Every notification's content intent opens MainActivity, whatever action it carries.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return notification;
    }

    @Test
    public void wordOfTheDayIsScheduledForTomorrowAndFires() throws Exception {
        // the install day gets none: the first word comes the next morning at eight
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1201);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 8);
        tomorrow.set(Calendar.MINUTE, 0);
        // The expected delay runs from now to eight o'clock tomorrow; for example, at 15:30 it is
        // 16.5 hours. The seconds of the Calendar are not zeroed, and the 60-second tolerance
        // covers that.
        assertEquals(tomorrow.getTimeInMillis() - System.currentTimeMillis(), job.getMinLatencyMillis(), 60000);
        // Start-up also creates the download channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("channel_download"));

        // Job 1201 posts notification 1, on the word-of-the-day channel.
        Notification wotd = fire(1201, 1);
        assertEquals(app.getString(R.string.n1), wotd.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("channel_WOTD", wotd.getChannelId());
        assertEquals("com.fenlerel.ixbeto.intent.action.WOTD", shadowOf(wotd.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void promotionsAndTrialFireForTheUnpaid() throws Exception {
        // Job 1203 posts notification 2, with the bulk-promotion action.
        assertEquals("com.fenlerel.ixbeto.intent.action.BULK_PROMO", shadowOf(fire(1203, 2).contentIntent).getSavedIntent().getAction());
        // Job 1202 posts notification 5, whose title and text are asserted as literal strings.
        Notification personal = fire(1202, 5);
        assertEquals("com.fenlerel.ixbeto.intent.action.PERSONAL_PROMO", shadowOf(personal.contentIntent).getSavedIntent().getAction());
        assertEquals("A special offer for you", personal.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Get the full dictionary, offline and without limits.", personal.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Job 1204 posts notification 4, with the buy action.
        Notification trial = fire(1204, 4);
        assertEquals("com.fenlerel.ixbeto.intent.action.BUY", shadowOf(trial.contentIntent).getSavedIntent().getAction());
        // on the install day the trial runs: it has not ended
        assertEquals(app.getString(R.string.h1), trial.extras.getString(Notification.EXTRA_TITLE));
    }
}
