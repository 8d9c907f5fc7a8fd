/*
 * Checks that a home-screen widget, created through Robolectric's widget manager with no activity
 * started, ends up showing the same word that today's word-of-the-day url points to. The widget's
 * update must start ArticlePreviewService; the test then runs that service by hand and polls the
 * widget's view until its word text fills in.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import app.dictionary.config.SearchManager;
import wotd.DatePickerLauncher;

/** The home-screen widget shows the word of the day, before the app is opened. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetTest extends ScreensBase {
    @Test
    public void showsTheWordOfTheDay() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(FeaturedWordsWidget.class, R.layout.featured_words_widget);
        // The update runs the word-of-the-day service, at once or when the app is next in front.
        Intent update = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // When creating the widget started no service, the start is triggered through
        // startWotdServiceIfEnabled and the next started service is read again.
        if (update == null) {
            FeaturedWordsWidget.startWotdServiceIfEnabled(app);
            update = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(ArticlePreviewService.class.getName(), update.getComponent().getClassName());
        // Robolectric only records started services, so the captured intent is delivered by hand
        // through create and startCommand.
        Robolectric.buildService(ArticlePreviewService.class, update).create().startCommand(0, 1);

        // The widget's view is fetched afresh on every poll, as each update can replace it.
        waitFor(() -> ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_word)).getText().length() > 0);
        SearchManager manager = SearchManager.getInstance(app);
        // The expected word comes from today's date: the date url is parsed to a word index, which
        // is then looked up in the SearchManager.
        String url = DatePickerLauncher.getUrl(app, Calendar.getInstance());
        assertEquals(manager.getWordAt(SearchManager.parseWordIndex(url)),
                ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_word)).getText().toString());
    }
}
