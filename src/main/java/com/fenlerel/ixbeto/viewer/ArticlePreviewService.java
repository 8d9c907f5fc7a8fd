/*
 * Refreshes the word-of-the-day widgets when started. It asks DatePickerLauncher for today's
 * article url, writes the word at that url into the widget layout with a tap that opens the url,
 * and then stops. When no url is known and the dictionary is not loaded yet, it opens the first
 * dictionary and runs the same command again from that callback.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.Calendar;

import app.dictionary.config.SearchManager;
import wotd.DatePickerLauncher;

/**
 * Puts today's word of the day on the home-screen widgets (action
 * com.fenlerel.ixbeto.WORD_OF_THE_DAY); a tap opens its article.
 */
public class ArticlePreviewService extends Service {
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String url = DatePickerLauncher.getUrl(this, Calendar.getInstance());
        if (url == null && !SearchManager.getInstance(this).isLoaded()) {
            // The app is not open: the dictionary is opened first, then the word is put up.
            SearchManager.getInstance(this).openFirstDictionary(() -> onStartCommand(intent, flags, startId));
            return START_NOT_STICKY;
        }
        if (url != null) {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.featured_words_widget);
            // The widget shows the dictionary's word at the index parsed from the url.
            views.setTextViewText(R.id.widget_word,
                    SearchManager.getInstance(this).getWordAt(SearchManager.parseWordIndex(url)));
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url), this, EulaActivity.class);
            views.setOnClickPendingIntent(R.id.widget_word, PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            AppWidgetManager widgets = AppWidgetManager.getInstance(this);
            // Every placed widget of this provider gets the same views.
            widgets.updateAppWidget(widgets.getAppWidgetIds(new ComponentName(this, FeaturedWordsWidget.class)), views);
        }
        // stopSelf(startId) stops the service only if no newer start request has arrived since.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
