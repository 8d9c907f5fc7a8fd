/*
 * Runs DownloadService directly through Robolectric's ServiceController against a local
 * DictionaryServer, sending RESUME, STOP and PAUSE intents with rising start ids. It checks the
 * service's static downloading flag, its notification, the partial file and the local completion
 * broadcast. To know when a stopped or paused transfer has really ended, it reads the download's
 * thread field by reflection on the result of the downloader's findDownload. The second test shows
 * that a dictionary downloaded while the app runs is searched from its file once the server is
 * gone.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.dictionary.config.FileDownloader;
import app.dictionary.config.SearchManager;
import dictserver.DictionaryServer;

/** The offline database: downloaded from the dictionary server, stopped, paused and resumed, with its notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the local broadcast receiver on the main thread and polled by waitFor while the
     * looper is idled.
     */
    boolean completed;


    /**
     * Like AppStartTest.await, but with up to 200 rounds and an idle() that runs only work already
     * due instead of advancing the clock. It returns silently on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object task(FileDownloader downloader, File file) {
        // Calls the downloader's private findDownload for the file and returns the task object
        // whose thread field the test polls.
        return ReflectionHelpers.callInstanceMethod(downloader, "findDownload", ReflectionHelpers.ClassParameter.from(File.class, file));
    }

    @Test
    public void databaseDownloadsStopsPausesAndResumes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // a database big enough to be caught on its way
        File served = Files.createTempDirectory("served").toFile();
        // 16 × 1024 × 1024 = 16,777,216 bytes. The sample is copied to the front and the rest
        // keeps Java's default zeros, so the file still starts like the sample.
        byte[] database = new byte[16 * 1024 * 1024];
        byte[] sample = Files.readAllBytes(new File("stubs/dictserver/sample.pdb").toPath());
        System.arraycopy(sample, 0, database, 0, sample.length);
        Files.write(new File(served, "sample.pdb").toPath(), database);
        DictionaryServer server = new DictionaryServer(served, 8780);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed = true;
            }
        }, new IntentFilter("com.fenlerel.ixbeto.intent.action.DOWNLOAD_COMPLETED"));
        SearchManager manager = SearchManager.getInstance(app);
        String key = manager.getDictionaries()[0].getKey();
        // The partial file is the dictionary key plus ".part" in the download directory, and
        // findDownload is looked up by this file.
        File part = new File(manager.getDownloadDir() + "/" + key + ".part");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        try {
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent("com.fenlerel.ixbeto.RESUME", null, app, DownloadService.class)).create().startCommand(0, 1);
            assertTrue(DownloadService.isDownloading());
            // The tap intent of the ongoing notification must carry FLAG_ACTIVITY_NEW_TASK, which
            // starting an activity from outside an activity requires.
            Intent open = shadowOf(shadowOf(notifications).getNotification(1001).contentIntent).getSavedIntent();
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
            // The task is kept in first so that its thread can still be watched after STOP.
            Object first = task(service.get().downloader, part);
            // STOP clears the flag and removes the notification at once, while the worker thread
            // ends later, hence the wait for its thread field.
            service.withIntent(new Intent("com.fenlerel.ixbeto.STOP")).startCommand(0, 2);
            assertFalse(DownloadService.isDownloading());
            assertNull(shadowOf(notifications).getNotification(1001));
            waitFor(() -> ReflectionHelpers.getField(first, "thread") == null);

            service.withIntent(new Intent("com.fenlerel.ixbeto.RESUME")).startCommand(0, 3);
            // PAUSE follows RESUME straight away. The paused file must stay shorter than the full
            // database, and no completion broadcast may arrive.
            service.withIntent(new Intent("com.fenlerel.ixbeto.PAUSE")).startCommand(0, 4);
            waitFor(() -> ReflectionHelpers.getField(task(service.get().downloader, part), "thread") == null);
            assertFalse(completed);
            assertTrue(part.length() < database.length);

            // The last RESUME continues until the completion broadcast. The finished file, named
            // by the key alone, must have the full length, and the notification must switch to the
            // s1 text with a tap that opens MainActivity.
            service.withIntent(new Intent("com.fenlerel.ixbeto.RESUME")).startCommand(0, 5);
            waitFor(() -> completed);
            assertTrue(completed);
            assertTrue(manager.isDownloaded(key));
            assertEquals(database.length, new File(manager.getDownloadDir(), key).length());
            Notification done = shadowOf(notifications).getNotification(1001);
            assertEquals(app.getString(R.string.s1), done.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(MainActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            // The server is stopped and the finished file deleted even on failure, so the next
            // test starts with no downloaded dictionary.
            server.stop();
            new File(manager.getDownloadDir(), key).delete();
        }
    }

    @Test
    public void onceDownloadedTheDictionaryIsReadFromItsFileInTheSameRun() throws Exception {
        DictionaryServer server = new DictionaryServer(new File("stubs/dictserver"), 8780);
        SearchManager manager = SearchManager.getInstance(app);
        String key = manager.getDictionaries()[0].getKey();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppStartTest.await(() -> main.getSearchView().isShown());
            main.getSearchView().setQuery("cat", true);
            shadowOf(Looper.getMainLooper()).idle();
            // This first article comes from the server, before any download has run.
            assertTrue(AppStartTest.article(main).startsWith("cat")); // online, through the cache folder
            Robolectric.buildService(DownloadService.class,
                new Intent("com.fenlerel.ixbeto.RESUME", null, app, DownloadService.class)).create().startCommand(0, 1);
            // Waits until the service's flag drops; the dictionary must then be marked as
            // downloaded.
            waitFor(() -> !DownloadService.isDownloading());
            assertTrue(manager.isDownloaded(key));

            // With the server stopped, both the word list and the article can only come from the
            // downloaded file, read in the same running activity.
            server.stop();
            main.getSearchView().setQuery("qu", false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Best matches|quick|quickly|", AppStartTest.shownRows((ListView) AppStartTest.current(main).getView()));
            main.getSearchView().setQuery("dog", true);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(AppStartTest.article(main).startsWith("dog"));
        } finally {
            server.stop();
            new File(manager.getDownloadDir(), key).delete();
        }
    }
}
