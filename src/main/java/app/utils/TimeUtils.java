/*
 * Keeps deadlines as absolute epoch milliseconds in one preferences file. storeTimeOffset writes
 * now plus an offset, getStoredTime reads it back, and isTimePassed compares it with the current
 * clock. Storing at t with offset 60000 makes isTimePassed false until t+60000.
 */
package app.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import prefs.PrefsHelper;

public class TimeUtils {

    static {
        new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            }
        };

        new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("EEE", Locale.US);
            }
        };

        new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            }
        };

        Pattern.compile("^P((\\d)*Y)?((\\d)*W)?((\\d)*D)?");
    }

    public static long getStoredTime(String key) {
        // A key that was never stored reads as 0.
        return PrefsHelper.getPrefs("com.fenlerel.office.timesettings").getLong(key, 0L);
    }

    public static void storeTimeOffset(String key, long offsetMs) {
        PrefsHelper.putLong("com.fenlerel.office.timesettings", key, System.currentTimeMillis() + offsetMs);
    }

    public static boolean isTimePassed(String key) {
        // A missing key (stored as 0) counts as already passed. A stored value equal to the
        // current millisecond counts as not passed.
        return getStoredTime(key) < System.currentTimeMillis();
    }

}
