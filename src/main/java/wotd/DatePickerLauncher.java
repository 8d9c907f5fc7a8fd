package wotd;

import android.content.Context;

import java.util.Calendar;

import app.dict.DictRequest;
import app.dictionary.config.SearchManager;

/**
 * The word of the day, picked from the open dictionary by the date: each day of the calendar
 * gives one entry index, the same on every device.
 */
public class DatePickerLauncher {
    /** The entry index of day in a dictionary of count entries. */
    public static int indexForDate(Calendar day, int count) {
        long days = (day.get(Calendar.YEAR) * 366L + day.get(Calendar.DAY_OF_YEAR));
        return (int) ((days * 7919L) % count);
    }

    /** The article url of the word of day, or null while no dictionary is open. */
    public static String getUrl(Context context, Calendar day) {
        SearchManager manager = SearchManager.getInstance(context);
        int count = manager.getWordCount();
        if (count <= 0)
            return null;
        DictRequest request = new DictRequest();
        request.setIndex(indexForDate(day, count));
        return manager.getActiveDictionary(context).getKey() + "?" + request;
    }

    public static void load(DateCallback callback, Context context, Calendar day) {
        DatePickerState.attempt++;
        String url = getUrl(context, day);
        if (url != null)
            callback.onUrl(url);
    }
}
