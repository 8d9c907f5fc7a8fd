/*
 * Checks the word of the day in three places: the home screen's card, the date page it opens, and
 * the notification posted by NotificatorJobService. The expected word is derived in wordOf: a date
 * is turned into the day's url, the url into a word index, and the index into a word of the loaded
 * dictionary. Views fill in asynchronously, so each check polls with waitFor, and shownWord
 * returns null until the pager's current article has loaded.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.dictionary.config.SearchManager;
import com.fenlerel.ixbeto.notifications.NotificatorJobService;
import wotd.DatePickerLauncher;

/** The word of the day: the home card shows today's word, its page opens it and goes to other dates; its notification opens it. */
@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayTest extends ScreensBase {

    private static String wordOf(Context context, Calendar date) {
        SearchManager manager = SearchManager.getInstance(context);
        // Needs the SearchManager loaded, which each test ensures through startMain before calling
        // this.
        return manager.getWordAt(SearchManager.parseWordIndex(DatePickerLauncher.getUrl(context, date)));
    }

    private static String shownWord(DatePageFragment page) {
        // The pager's current fragment or its article view may not exist yet, so each is checked
        // before reading.
        ArticleFragment article = (ArticleFragment) page.pagerAdapter.getCurrentFragment();
        if (article == null || article.articleView == null || article.articleView.getLastOffset() <= 0)
            return null;
        // Only a short start of the article is read, so callers compare it to the expected word by
        // prefix.
        return article.articleView.getWords(article.articleView.getFirstOffset(), 1);
    }

    /** The card's word and definition once the day's article is in, with no error dialog. */
    private static void cardShows(HomeFragment home, Calendar date) throws Exception {
        TextView word = shown(home.getView().findViewById(R.id.wotd_word));
        TextView definition = shown(home.getView().findViewById(R.id.wotd_definition));
        // Both the definition and the matching word are awaited, as the word text alone may still
        // show the previous date's word.
        waitFor(() -> definition.getText().length() > 0 && word.getText().toString().equals(wordOf((MainActivity) home.getActivity(), date)));
        // No dialog may have been shown at all, so a load that raised an error dialog fails here.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeCardShowsTodayAndTheDayBeforeAndOpensEarlierDays() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        HomeFragment home = (HomeFragment) current(main);
        Calendar day = Calendar.getInstance();
        // The day is moved in step with each previous or next click, so cardShows checks the
        // matching date.
        cardShows(home, day);

        shown(home.getView().findViewById(R.id.wotd_previous)).performClick();
        day.add(Calendar.DATE, -1);
        cardShows(home, day);
        shown(home.getView().findViewById(R.id.wotd_next)).performClick();
        day.add(Calendar.DATE, 1);
        cardShows(home, day);

        shown(home.getView().findViewById(R.id.wotd_previous)).performClick();
        day.add(Calendar.DATE, -1);
        cardShows(home, day);
        // Starting from the day before, previous no longer changes the card; it opens the article
        // for two days back instead.
        shown(home.getView().findViewById(R.id.wotd_previous)).performClick();
        day.add(Calendar.DATE, -1);
        waitFor(() -> current(main) instanceof ArticleFragment);
        // The opened article's url must equal the date url built for two days ago.
        assertEquals(DatePickerLauncher.getUrl(main, day), ((ArticleFragment) current(main)).getUrl());
    }

    @Test
    public void todayAndTheDayBefore() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        HomeFragment home = (HomeFragment) current(main);
        Calendar today = Calendar.getInstance();
        TextView word = home.getView().findViewById(R.id.wotd_word);
        waitFor(() -> word.getText().length() > 0);
        assertEquals(wordOf(main, today), word.getText().toString());

        // Clicking the card's word opens the date page, whose current article must start with
        // today's word.
        word.performClick();
        DatePageFragment page = (DatePageFragment) current(main);
        waitFor(() -> shownWord(page) != null);
        assertTrue(shownWord(page).startsWith(wordOf(main, today)));

        // Clicking M0 on the page must bring yesterday's word.
        page.getView().findViewById(R.id.M0).performClick();
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DATE, -1);
        waitFor(() -> shownWord(page) != null && shownWord(page).startsWith(wordOf(main, yesterday)));
        assertEquals(363, page.currentPosition);
    }

    @Test
    public void notificationOpensTheDaysWord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that posting the notification is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The main screen is started only for the dictionary it opens; its returned screen is not
        // used.
        startMain(new Intent(Intent.ACTION_MAIN)); // the job reads the day's word from the open dictionary
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // onStartJob is called directly with a hand-built JobParameters whose job id is 1201.
        Robolectric.buildService(NotificatorJobService.class).create().get()
            .onStartJob(new JobParameters(null, null, 1201, null, null, null, 0, false, false, false, null, null, null));
        // Polls for notification id 1, whose text must be today's word.
        waitFor(() -> shadowOf(notifications).getNotification(1) != null);
        Notification wotd = shadowOf(notifications).getNotification(1);
        String word = wotd.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(wordOf(app, Calendar.getInstance()), word);

        // The content intent's saved intent starts a new main screen, which must open the date
        // page on that word.
        MainActivity main = startMain(shadowOf(wotd.contentIntent).getSavedIntent());
        DatePageFragment page = (DatePageFragment) current(main);
        waitFor(() -> shownWord(page) != null);
        assertTrue(shownWord(page).startsWith(word));
    }
}
