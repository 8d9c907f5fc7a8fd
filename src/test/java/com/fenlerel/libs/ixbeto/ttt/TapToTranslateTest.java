/*
 * Drives tap-to-translate end to end through the real screens and the service under Robolectric,
 * with overlay permission granted before each test. The settings switch is reached by clicking
 * through the main screen, and the start, show, hide and stop requests it sends are read from the
 * application's started-service queue. Each request is then replayed into a TTTService built by
 * hand. The bubble is found among the windows the service adds. The last test looks up copied
 * words against a dictionary server on port 8780 and moves the install day back to end the trial.
 */
package com.fenlerel.libs.ixbeto.ttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.Collections;

import androidx.fragment.app.DialogFragment;

import app.device2.DeviceInfo;
import app.purchase.BuyFragment;
import app.ui.LookupHelpDialogFragment;
import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;
import com.fenlerel.ixbeto.viewer.TTTSettingsFragment;
import com.fenlerel.ixbeto.viewer.views.ArticleView;
import dict.search.SearchPrefs;
import dictserver.DictionaryServer;

/** Tap-to-translate: switched from its settings, its bubble over other apps, copied text looked up behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    /**
     * Robolectric builds a fresh application for each test, so started-service, started-activity
     * and window records do not carry over between tests.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void allowOverlay() {
        // The service only adds its bubble window when overlays are allowed, so every test starts
        // with the permission granted.
        ShadowSettings.setCanDrawOverlays(true);
    }


    /**
     * Pops started services in order and drops any whose action does not match, so a request left
     * earlier in the queue cannot satisfy a later call. An empty queue fails the test.
     */
    private Intent nextService(String action) {
        // Holds each popped intent so the loop condition can test for the end of the queue and the
        // body can test the action.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (action.equals(intent.getAction()))
                return intent;
        throw new AssertionError("not started: " + action);
    }

    /** The bubble among the windows shown, or null. */
    private View bubble() {
        // The shadow window manager keeps every view added as a window. A window counts as the
        // bubble when its tree holds ttt_icon, which leaves out activity windows and dialogs.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (view.findViewById(R.id.ttt_icon) != null)
                return view;
        return null;
    }

    /** The main screen with the tap-to-translate settings on top: the home lookup card's help, then its settings link. */
    private ActivityController<MainActivity> openSettings() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each click posts its work to the main looper, so idling after setup, after the card
        // click and after the link click lets the dialog and the settings fragment actually appear
        // before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
        View card = main.get().findViewById(R.id.lookup_card);
        assertTrue(card.isShown());
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The help dialog is looked up by its tag. Its b5 view is the link that opens the
        // settings.
        View link = ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag(LookupHelpDialogFragment.TAG))
            .getDialog().findViewById(R.id.b5);
        assertTrue(link.isShown());
        link.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Clicks the list row that holds the switch preference, which toggles it the way a user tap
     * would.
     */
    private void clickSwitch(TTTSettingsFragment settings) {
        ListView list = settings.getListView();
        assertTrue(list.isShown());
        // Rows are matched by identity with the fragment's own preference object. If no row
        // matches, nothing is clicked and the assertions that follow fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference("ttt_translate_switch"))
                list.performItemClick(null, i, i);
        // The preference change and the service request it triggers are handled on the main
        // looper, so the looper is idled before the caller checks prefs or the service queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSwitchStartsAndStopsTheService() {
        MainActivity main = openSettings().get();
        // Both the main screen and the settings fragment stay alive, so the second click toggles
        // the same switch back off.
        TTTSettingsFragment settings = (TTTSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.k0);

        clickSwitch(settings);
        assertTrue(SearchPrefs.isEnabled(app));
        // The service is created from the exact start request the switch sent. startCommand(0, 1)
        // passes no flags and start id 1.
        TTTService service = Robolectric.buildService(TTTService.class, nextService("com.fenlerel.ixbeto.intent.action.TTT_START"))
            .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Checks the foreground notification the start request posts: id 6, its channel, and two
        // action buttons.
        assertEquals(6, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("channel_TTT", notification.getChannelId());
        assertEquals(2, notification.actions.length);

        clickSwitch(settings);
        assertFalse(SearchPrefs.isEnabled(app));
        // Switching off does not only clear the pref; it also asks the service to stop with the
        // stop action.
        assertEquals("com.fenlerel.ixbeto.intent.action.TTT_STOP", shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void bubbleShowsOverOtherAppsAndOpensTheClipboardLookup() {
        ActivityController<MainActivity> main = openSettings();
        clickSwitch((TTTSettingsFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.k0));
        ServiceController<TTTService> service = Robolectric.buildService(TTTService.class,
            nextService("com.fenlerel.ixbeto.intent.action.TTT_START")).create().startCommand(0, 1);
        // Registers TTTService as running with the activity manager's shadow, so any code that
        // lists running services finds it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TTTService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // Pausing the main screen is what makes a TTT_SHOW request appear; that request is fed to
        // the same service with start id 2.
        main.pause();
        service.withIntent(nextService("com.fenlerel.ixbeto.intent.action.TTT_SHOW")).startCommand(0, 2);
        // bubble() returns null if no window was added, so a missing bubble fails here with a
        // NullPointerException.
        bubble().performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.fenlerel.ixbeto.intent.action.ACTION_TTT_CLIPBOARD", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Resuming the main screen brings a TTT_HIDE request. Start id 3 keeps the ids rising
        // across the service's life.
        main.resume();
        service.withIntent(nextService("com.fenlerel.ixbeto.intent.action.TTT_HIDE")).startCommand(0, 3);
        assertNull(bubble());
    }

    @Test
    public void bubbleTappedAfterTheSystemRestartedTheServiceOpensNothing() {
        // restarted by the system, so it never had the start request that names the screen to open
        Robolectric.buildService(TTTService.class, new Intent(app, TTTService.class)
            .setAction("com.fenlerel.ixbeto.intent.action.TTT_SHOW")).create().startCommand(0, 1);
        // The bubble is still shown for a bare TTT_SHOW, but tapping it starts no activity.
        bubble().performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The word copied, then the circle that pops up over other apps tapped: what it opens. */
    private Intent lookUpCopied(String word) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", word));
        // Setting the clip should start TTTCircleActivity at once, and reading it pops it off the
        // started-activity queue.
        Intent circle = shadowOf(app).getNextStartedActivity();
        assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
        // The popup is built from the very intent the service sent, so it sees whatever extras the
        // service put in it.
        TTTCircleActivity popup = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup().get();
        popup.findViewById(R.id.ttt_icon).performClick();
        assertTrue(popup.isFinishing());
        // Returns the next started activity after the popup closes, which is what the tap opened.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void copiedTextOpensItsArticleInTheTrialAndTheBuyScreenOnceItIsOver() throws Exception {
        // The server answers on port 8780 from files under stubs/dictserver. The finally block
        // stops it so the port is free for later tests.
        DictionaryServer server = new DictionaryServer(new File("stubs/dictserver"), 8780);
        try {
            SearchPrefs.setEnabled(app, true);
            // Marks this process as cached so the app counts as being in the background when the
            // copy happens.
            ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
            background.pid = android.os.Process.myPid();
            background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
            // The service is only created, not started. This should be enough for it to act on
            // clipboard changes, since copying alone must launch the popup.
            Robolectric.buildService(TTTService.class).create();

            // the install day: the trial runs, the word's article opens
            MainActivity main = Robolectric.buildActivity(MainActivity.class, lookUpCopied("apple")).setup().get();
            ArticleView article = main.findViewById(R.id.article_view);
            // The article loads over the network on other threads, so the test polls for up to 200
            // × 50 ms = 10 s. It idles the main looper each round until the first words start with
            // the headword.
            for (int i = 0; i < 200 && !(article.isShown() && article.getWords(article.getFirstOffset(), 20).startsWith("apple")); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(article.isShown() && article.getWords(article.getFirstOffset(), 20).startsWith("apple"));
            assertNull(main.getSupportFragmentManager().findFragmentByTag(BuyFragment.CLASS_NAME));

            // ten days later the trial is over: the buy screen opens instead of the lookup
            Thread.sleep(1000); // the service takes no second copy within a second
            // The install day moves ten days back. commit() writes at once, so the next copy
            // already sees the trial as over.
            app.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit()
                    .putLong("install_day", DeviceInfo.getCurrentDay() - 10).commit();
            Intent next = lookUpCopied("cat");
            assertEquals("com.fenlerel.ixbeto.intent.action.BUY", next.getAction());
            // Only create() is run, then pending transactions are executed, so the BuyFragment is
            // attached before it is looked up by tag.
            main = Robolectric.buildActivity(MainActivity.class, next).create().get();
            main.getSupportFragmentManager().executePendingTransactions();
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag(BuyFragment.CLASS_NAME));
        } finally {
            server.stop();
        }
    }
}
