/*
 * Runs the app under Robolectric with native graphics against a local dictionary server that is
 * built before every test and stopped after it. Each test drives the app as a user would: through
 * the EULA screen, search intents, typing in the search view, tapping links found by their drawn
 * colour, back presses and drawer entries. The static helpers (await, search, article, current,
 * startShortcut, shownRows, tapLink) are also called directly from other test classes, such as
 * DownloadServiceTest. Results are read from views, fragments, shadows and started intents rather
 * than from internal state.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.fenlerel.ixbeto.viewer.views.ArticleView;

import audioserver.AudioServer;
import dictserver.DictionaryServer;

/**
 * The start and the main screen, from the launcher or a search intent, on the sample dictionary
 * that the dictionary-server stand-in serves where the catalogue says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * tapLink treats a drawn pixel as part of a link only when it equals this exact ARGB value.
     */
    static final int LINK = 0xFF0000EE; // the sample stylesheet's link colour
    /**
     * A JUnit test object is created fresh for each test method, so every test gets its own server
     * from startServer.
     */
    DictionaryServer server;

    @Before
    public void startServer() throws Exception {
        // Serves the files under stubs/dictserver. Building it before each test means every test
        // sees the same served sample.
        server = new DictionaryServer(new File("stubs/dictserver"), 8780);
    }

    @After
    public void stopServer() {
        // Runs after every test, passed or failed, so no server is left running into the next
        // test.
        server.stop();
    }

    /**
     * Polls up to 100 times. Each round sleeps 20 ms of real time so background threads can
     * progress, then advances the main looper's clock by 50 ms so posted and delayed work runs. On
     * timeout, after about 2 s of real time, it returns quietly, so the caller's following
     * assertion is what reports a condition that never came true. Given an always-false supplier
     * it runs all 100 rounds just to let pending work settle.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static MainActivity search(String word) {
        // Drives MainActivity through create, start and resume with an ACTION_SEARCH intent whose
        // "query" extra holds the word, the way a search would deliver it.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra("query", word)).setup().get();
    }

    static String article(MainActivity main) throws InterruptedException {
        ArticleView article = main.findViewById(R.id.article_view);
        // A last offset above zero is taken as the sign that article text has loaded. The helper
        // then returns 20 words from the first offset, so callers check that the article begins
        // with its headword.
        await(() -> article.getLastOffset() > 0);
        return article.getWords(article.getFirstOffset(), 20);
    }

    static Fragment current(MainActivity main) {
        // Tests compare the class of the fragment in this container to follow navigation.
        return main.getSupportFragmentManager().findFragmentById(R.id.k0);
    }

    /**
     * Starts the launcher's shortcut of the action, read from EulaActivity's shortcuts resource as the
     * launcher reads it; the EULA accepted, returns the intent that EulaActivity starts.
     */
    public static Intent startShortcut(String action) throws Exception {
        // Reads the shortcuts XML from the meta-data of EulaActivity's manifest entry, as a
        // launcher would, so a wrong shortcut resource fails here rather than being rebuilt by
        // hand.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        XmlResourceParser xml = packages.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), EulaActivity.class),
            PackageManager.GET_META_DATA).loadXmlMetaData(packages, "android.app.shortcuts");
        String android = "http://schemas.android.com/apk/res/android";
        // Walks the parser events to the first intent tag whose action attribute, looked up in the
        // Android namespace, equals the requested action.
        for (int event; (event = xml.next()) != XmlResourceParser.END_DOCUMENT; ) {
            if (event == XmlResourceParser.START_TAG && xml.getName().equals("intent") && action.equals(xml.getAttributeValue(android, "action"))) {
                Intent shortcut = new Intent(action).setClassName(xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"));
                // A shortcut must target EulaActivity, so starts from a shortcut still pass
                // through the EULA.
                assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), EulaActivity.class), shortcut.getComponent());
                // The box is ticked before accept is clicked because accept without it starts
                // nothing, as the first test shows.
                EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, shortcut).setup().get();
                ((CheckBox) eula.findViewById(R.id.W)).setChecked(true);
                eula.findViewById(R.id.s).performClick();
                // The intent the accepted EULA started, or null if it started none; the caller
                // decides how to run it.
                return Shadows.shadowOf(eula).getNextStartedActivity();
            }
        }
        // Reached only when no intent tag in the XML carries the requested action.
        throw new AssertionError("no shortcut " + action);
    }

    @Test
    public void acceptingTheEulaOpensTheMainScreenAndLaterStartsGoStraightThere() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, launch).setup().get();
        Button accept = eula.findViewById(R.id.s);
        accept.performClick(); // not ticked: stays
        // While the box is unticked, no activity may be started.
        assertEquals(null, Shadows.shadowOf(eula).getNextStartedActivity());
        ((CheckBox) eula.findViewById(R.id.W)).setChecked(true);
        accept.performClick();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        // The accepting activity finishes itself, so back from the main screen does not return to
        // the EULA.
        assertTrue(eula.isFinishing());

        // A second launch with the same intent goes to MainActivity with no click, so the
        // acceptance is remembered beyond the first activity instance.
        EulaActivity again = Robolectric.buildActivity(EulaActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchIntentShowsTheArticleOrNotFound() throws Exception {
        // A known word shows its article text.
        assertTrue(article(search("apple")).contains("round fruit"));

        // An unknown word loads no article; instead the message view turns visible and names the
        // searched word.
        MainActivity main = search("zzzz");
        TextView message = main.findViewById(R.id.article_message);
        await(() -> message.getVisibility() == View.VISIBLE);
        assertTrue(message.getText().toString(), message.getText().toString().contains("zzzz"));
    }

    /** The texts of the word list's shown rows, once its search has ended. */
    static String shownRows(ListView list) throws InterruptedException {
        StringBuilder shown = new StringBuilder();
        // The search ends with no visible signal, so the full always-false wait gives it time to
        // finish before the rows are read.
        await(() -> false);
        // Only children that are shown count. A row that is itself a TextView, like "Best
        // matches", is read directly; other rows give the text of their inner view. Each text is
        // followed by a bar, which the expected strings mirror.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).isShown())
                shown.append(list.getChildAt(i) instanceof TextView ? ((TextView) list.getChildAt(i)).getText()
                    : ((TextView) list.getChildAt(i).findViewById(R.id.v3)).getText()).append('|');
        return shown.toString();
    }

    @Test
    public void typingTheStartOfAWordListsTheWordsThatStartWithItAndPickingOneShowsItsArticleUntilBack() throws Exception {
        // Started with no intent, so the search view appears only after setup and is awaited
        // before typing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.getSearchView().getVisibility() == View.VISIBLE);
        // Setting the query with submit false only filters; the list fragment takes the content
        // once results exist.
        main.getSearchView().setQuery("st", false);
        await(() -> current(main) instanceof BaseListFragment);
        ListView list = (ListView) current(main).getView();
        assertEquals("Best matches|storm|", shownRows(list));
        main.getSearchView().setQuery("sh", false); // those that start with it, then those that contain it
        assertEquals("Best matches|shore|Other matches|fish|Polish|polish|", shownRows(list));
        main.getSearchView().setQuery("xqz", false);
        // When nothing matches, the list holds a single message row.
        assertEquals("No words found.|", shownRows(list));

        main.getSearchView().setQuery("ba", false);
        // Two entries share the headword "bank". The header sits at position 0, so position 2 is
        // the second entry, and its article must start with the money sense.
        assertEquals("Best matches|bank|bank|", shownRows(list));
        list.performItemClick(list.getChildAt(2), 2, 2);
        await(() -> current(main) instanceof ArticleFragment);
        String text = article(main);
        assertTrue(text, text.startsWith("bank noun A place that keeps money"));

        main.getOnBackPressedDispatcher().onBackPressed(); // the list for the text in the box, which typing on filters
        await(() -> current(main) instanceof BaseListFragment);
        list = (ListView) current(main).getView();
        // Back restores the typed query and its list, and further typing still filters it: "bar"
        // matches nothing.
        assertEquals("ba", main.getSearchView().getQuery().toString());
        assertEquals("Best matches|bank|bank|", shownRows(list));
        main.getSearchView().setQuery("bar", false);
        assertEquals("No words found.|", shownRows(list));
    }

    /** Taps the article's first link, or its last (the bottom-most, rightmost one). */
    static void tapLink(MainActivity main, boolean last) {
        ArticleView view = main.findViewById(R.id.article_view);
        // Draws the view into an off-screen bitmap, which relies on the class's native graphics
        // mode, then searches it for a LINK pixel.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        int[] at = null;
        // Scans column by column, top to bottom within a column. With last set, both axes run
        // backwards. For example, on a 100×50 view the first pixel tested is (99,49), so the match
        // is the lowest link pixel in the rightmost column that holds any.
        for (int x = 0; x < shot.getWidth() && at == null; x++)
            for (int y = 0; y < shot.getHeight() && at == null; y++)
                if (shot.getPixel(last ? shot.getWidth() - 1 - x : x, last ? shot.getHeight() - 1 - y : y) == LINK)
                    at = new int[]{last ? shot.getWidth() - 1 - x : x, last ? shot.getHeight() - 1 - y : y};
        // A down and an up at the same point 10 ms apart make a tap. If no pixel matched, at stays
        // null and the array access throws, failing the test.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, at[0], at[1], 0));
        // Runs the click handling posted to the main looper before the caller checks the result.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void followingALinkOpensItsArticleAndBackReturns() throws Exception {
        MainActivity main = search("cat");
        assertTrue(article(main).startsWith("cat"));
        // In the cat sample the first link found leads to the dog article.
        tapLink(main, false);
        assertTrue(article(main).startsWith("dog"));

        // Back after following a link returns to the previous article instead of leaving the
        // screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(article(main).startsWith("cat"));
    }

    @Test
    public void theRecordingOfAnEntryPlaysAndItsArticleStays() throws Exception {
        java.io.ByteArrayOutputStream played = new java.io.ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack. The listener is static, so it is removed
        // in finally to keep it from catching later tests' audio.
        ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(sink);
        try {
            MainActivity main = search("cat");
            assertTrue(article(main).startsWith("cat"));
            Fragment shown = current(main);
            tapLink(main, true); // the ▶
            await(() -> played.size() > 0);
            // 20 × 160 × 2 = 6400 bytes, that is 3200 two-byte samples, all of which must be
            // written.
            assertEquals(20 * 160 * 2, played.size()); // the sample's 0.4 s at 8 kHz
            // Playing must not navigate: the very same fragment object is still current, and it
            // still shows cat.
            assertTrue(shown == current(main) && article(main).startsWith("cat"));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(sink);
        }
    }

    @Test
    public void aPronunciationFromTheAudioServerPlaysOrShowsThatItCannot() throws Exception {
        java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
        // Every player created is recorded. Every data source reports a 300 ms duration and no
        // preparation delay, so playback can start as soon as it is prepared.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Pronunciations come from a second local server over stubs/audioserver, stopped in
        // finally.
        AudioServer audio = new AudioServer(new File("stubs/audioserver"), 8781);
        try {
            MainActivity main = search("apple");
            assertTrue(article(main).startsWith("apple"));
            tapLink(main, true);
            // For apple, the last link plays its pronunciation, and a player must reach the
            // playing state.
            await(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
            assertTrue(article(main).startsWith("apple"));

            main = search("pear");
            assertTrue(article(main).startsWith("pear"));
            tapLink(main, true);
            // For pear, the pronunciation cannot play, and an alert with the audio_error text
            // appears instead.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
            assertTrue(message.isShown());
            assertEquals(main.getString(R.string.audio_error), message.getText().toString());
            // Only the player from apple exists: pear's failure creates no new MediaPlayer.
            assertEquals(1, players.size());
            assertTrue(article(main).startsWith("pear"));
            ShadowAlertDialog.getLatestAlertDialog().dismiss(); // no error dialog left showing for the next test
        } finally {
            audio.stop();
        }
    }

    @Test
    public void homeCardsShowTheWordOfTheDayAndRecentWordsAndAct() throws Exception {
        // The search activity is left as it is; only its effect on the stored recent words matters
        // here.
        article(search("apple")); // a word looked up goes to the recent words
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView word = main.findViewById(R.id.wotd_word);
        // The word of the day fills in later, so its text is awaited before the card is clicked.
        await(() -> word.getText().length() > 0);
        android.view.ViewGroup recentWords = main.findViewById(R.id.recent_words);
        assertEquals("apple", ((TextView) recentWords.getChildAt(0)).getText().toString());
        TextView recent = main.findViewById(R.id.recent_title);

        // Clicking the word opens the date page and clicking the recent title opens the saved
        // words; back from each must return to the home fragment.
        word.performClick();
        await(() -> current(main) instanceof DatePageFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        await(() -> current(main) instanceof HomeFragment);
        recent.performClick();
        await(() -> current(main) instanceof SavedWordsFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        await(() -> current(main) instanceof HomeFragment);
    }

    @Test
    public void premiumCardTextStaysWholeLeftOfItsButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The text views must end at or left of the button's left edge, and their laid-out text
        // must fit their height, so no line is cut off.
        View button = main.findViewById(R.id.C);
        assertTrue(button.isShown());
        for (int id : new int[]{R.id.S4, R.id.p4}) {
            TextView text = main.findViewById(id);
            assertTrue(text.isShown() && text.getRight() <= button.getLeft());
            assertTrue(text.getLayout().getHeight() <= text.getHeight()); // every line shows
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.drawer_list);
        while (Shadows.shadowOf(main).getNextStartedService() != null) ; // the start's own (tap-to-translate)
        java.util.Map<String, Object> opened = new java.util.LinkedHashMap<>();
        // Each non-header entry is clicked in turn. Its outcome is recorded as the action of a
        // started activity, else of a started service, else the latest toast's text, else the
        // class of a newly topmost fragment, else "-" when nothing changed.
        for (int i = 0; i < drawer.getCount(); i++) {
            ListEntry entry = (ListEntry) drawer.getAdapter().getItem(i);
            if (entry.getType() == ListEntry.ItemType.TYPE_HEADER)
                continue;
            // Toasts are reset for each entry so that an earlier entry's toast is not credited to
            // this one.
            org.robolectric.shadows.ShadowToast.reset();
            Fragment before = current(main);
            drawer.performItemClick(null, i, drawer.getAdapter().getItemId(i));
            await(() -> false);
            java.util.List<Fragment> shown = main.getSupportFragmentManager().getFragments();
            Intent activity = Shadows.shadowOf(main).getNextStartedActivity(), service = Shadows.shadowOf(main).getNextStartedService();
            // The last fragment in the manager's list is taken as the one just opened. Comparing
            // it with the fragment current before the click tells a new screen from none.
            Fragment top = shown.get(shown.size() - 1);
            opened.put(entry.getTitle(), activity != null ? activity.getAction() : service != null ? service.getAction()
                : org.robolectric.shadows.ShadowToast.getLatestToast() != null ? "toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                : top != before ? top.getClass().getSimpleName() : "-");
        }
        // The LinkedHashMap keeps drawer order, so the expected string lists the entries top to
        // bottom.
        assertEquals("{Buy full version=BuyFragment, Settings=DrawerSettingsFragment, Recent words=SavedWordsFragment, "
            + "Downloads=com.fenlerel.ixbeto.START, Share app=toast No app is available for sharing., Language=-, Theme=DrawerSettingsFragment, "
            + "Support=android.intent.action.VIEW, About=AboutDictionaryFragment}",
            opened.toString());
    }
}
