/*
 * getUrl turns the date into a day number and picks that entry of the active dictionary, so the
 * same day always gives the same word. load passes a found url on and counts the attempt first,
 * and launch uses the current time.
 */
package wotd;

import android.content.Context;

import java.util.Calendar;

import app.dict.DictRequest;
import app.dictionary.config.SearchManager;

/**
 * The word of the day of a date: the entry of the open dictionary that the day's number picks.
 */
public class DatePickerLauncher {

    /** The article url of the word of date, or null while no dictionary is loaded. */
    public static String getUrl(Context context, Calendar date) {
        SearchManager manager = SearchManager.getInstance(context);
        int count = manager.getWordCount();
        if (count <= 0)
            return null;
        // Whole days since the epoch in UTC, so the word changes at UTC midnight. For example,
        // 864000000 ms is day 10, and with count 4 the index is 10 % 4 = 2.
        long day = date.getTimeInMillis() / (24L * 3600 * 1000);
        DictRequest request = new DictRequest();
        request.setIndex((int) (day % count));
        return manager.getActiveDictionary(context).getKey() + "?" + request;
    }

    /** Nothing is told until the dictionary is loaded; its load asks again. */
    public static void load(DateCallback callback, Context context, Calendar date) {
        String url = getUrl(context, date);
        if (url == null)
            return;
        DatePickerState.attempt++;
        callback.onUrl(url);
    }

    /** The word of today. */
    public static void launch(DateCallback callback, Context context) {
        load(callback, context, Calendar.getInstance());
    }
}
