/*
 * Shared setup and helpers for the screen tests that extend it. Before each test it clears two
 * static fields that persist across tests in the same process and starts a DictionaryServer over
 * stubs/dictserver, which it stops afterwards. The helpers start the main screen and wait for the
 * SearchManager to load, poll conditions while idling the main looper, lay out lists, check that
 * views are shown, read article text and pick drawer entries. startMain records its controller in
 * mainController for tests that need the screen after a recreation.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.dictionary.config.SearchManager;
import com.fenlerel.ixbeto.viewer.views.ArticleView;
import dictserver.DictionaryServer;

/** The screens' tests: the served sample dictionary, the main screen and its drawer. */
abstract class ScreensBase {
    /**
     * Started before and stopped after every test, so each test has its own server.
     */
    DictionaryServer server;

    @Before
    public void startServer() throws Exception {
        // The bookmark tree is kept for the process; each test starts anew.
        java.lang.reflect.Field tree = app.ui.DictionaryTree.class.getDeclaredField("rootNode");
        tree.setAccessible(true);
        tree.set(null, null);
        // So is the error dialog's showing flag, which an undismissed dialog leaves set.
        java.lang.reflect.Field error = app.ui.ErrorDialogs.class.getDeclaredField("dialogShowing");
        error.setAccessible(true);
        error.set(null, false);
        server = new DictionaryServer(new File("stubs/dictserver"), 8780);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, the 10 s, idling the main looper each round so
        // posted work and results from other threads get handled.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // A last check after the loop fails the test when the condition never held, instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The main screen last started; it holds the screen anew after a recreation. */
    static ActivityController<MainActivity> mainController;

    static MainActivity startMain(Intent intent) throws InterruptedException {
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = mainController.get();
        // Tests read SearchManager words right after this returns, so it waits for isLoaded first.
        waitFor(() -> SearchManager.getInstance(main).isLoaded());
        return main;
    }

    /** The word's article, searched as the search box does; it also lands in the recent words. */
    static MainActivity searchFor(String word) throws InterruptedException {
        MainActivity main = startMain(new Intent(Intent.ACTION_SEARCH).putExtra("query", word));
        // Returns only once the search has saved at least one history entry.
        waitFor(() -> SearchHistory.load(main).size() > 0);
        return main;
    }

    /** Lays the list out, as a screen of 480 x 800 pixels does. */
    static void layout(androidx.recyclerview.widget.RecyclerView list) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Measure spec 0 is UNSPECIFIED; a fixed 480 x 800 layout then lets the RecyclerView
        // create and bind its visible rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    /** The view, which the user sees on the screen. */
    static <T extends android.view.View> T shown(T view) {
        // isShown fails the check when the view or any ancestor is not visible, or it is not
        // attached; the message names the view.
        assertTrue(view + " is hidden", view.isShown());
        return view;
    }

    /** The screen's title in the toolbar. */
    static String title(MainActivity main) {
        return shown((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** The text the article view shows. */
    static String text(ArticleView view) {
        return view.getWords(view.getFirstOffset(), 1000);
    }

    static Fragment current(MainActivity main) {
        // Idling first commits pending fragment transactions, so the container's current fragment
        // is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.k0);
    }

    /** Picks the drawer entry of the given id. */
    static void openDrawerItem(MainActivity main, int id) {
        ListView list = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
                // Idling after the click puts the fragment the entry opens in place before the
                // caller reads it.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no adapter row has that id.
        throw new AssertionError("no drawer entry " + id);
    }
}
