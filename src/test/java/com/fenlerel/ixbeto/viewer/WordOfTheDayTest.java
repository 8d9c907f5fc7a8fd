package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.dictionary.config.SearchManager;
import wotd.DatePickerLauncher;

/** The word of the day: the home card shows today's word, its page opens it and goes to other dates. */
@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayTest extends ScreensBase {

    private static String wordOf(MainActivity main, Calendar date) {
        SearchManager manager = SearchManager.getInstance(main);
        return manager.getWordAt(SearchManager.parseWordIndex(DatePickerLauncher.getUrl(main, date)));
    }

    private static String shownWord(DatePageFragment page) {
        ArticleFragment article = (ArticleFragment) page.pagerAdapter.getCurrentFragment();
        if (article == null || article.articleView == null || article.articleView.getLastOffset() <= 0)
            return null;
        return article.articleView.getWords(article.articleView.getFirstOffset(), 1);
    }

    /** The card's word and definition once the day's article is in, with no error dialog. */
    private static void cardShows(HomeFragment home, Calendar date) throws Exception {
        TextView word = shown(home.getView().findViewById(R.id.wotd_word));
        TextView definition = shown(home.getView().findViewById(R.id.wotd_definition));
        waitFor(() -> definition.getText().length() > 0 && word.getText().toString().equals(wordOf((MainActivity) home.getActivity(), date)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeCardShowsTodayAndTheDayBeforeAndOpensEarlierDays() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        HomeFragment home = (HomeFragment) current(main);
        Calendar day = Calendar.getInstance();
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
        shown(home.getView().findViewById(R.id.wotd_previous)).performClick();
        day.add(Calendar.DATE, -1);
        waitFor(() -> current(main) instanceof ArticleFragment);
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

        word.performClick();
        DatePageFragment page = (DatePageFragment) current(main);
        waitFor(() -> shownWord(page) != null);
        assertTrue(shownWord(page).startsWith(wordOf(main, today)));

        page.getView().findViewById(R.id.M0).performClick();
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DATE, -1);
        waitFor(() -> shownWord(page) != null && shownWord(page).startsWith(wordOf(main, yesterday)));
        assertEquals(363, page.currentPosition);
    }
}
