/*
 * get makes a new stateless instance on each call, and isValid always answers false, so callers
 * never take the date-feed path.
 */
package wotd;

import android.content.Context;

/**
 * Where the words of the day come from. This build has no date feed whose urls name the word:
 * DatePickerLauncher picks each day's word from the open dictionary.
 */
public class DateSource {

    public static DateSource get(Context context) {
        return new DateSource();
    }

    /** Whether a date feed gives the words, each url ending in "=word". */
    public boolean isValid() {
        return false;
    }
}
