/*
 * Names the billing periods and supplies the date arithmetic for them. Each period has a length in
 * milliseconds, and a total duration can be matched to a period. The share of a window that lies
 * between the last daily mark and the window's end can also be computed as a percentage.
 */
package com.fenlerel.connect.common.beans;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public enum BillingPeriod {
    montly,
    yearly,
    oneoff;

    /**
     * Keeps the time of day from `from` but moves it to today, then steps back one day if that
     * moment is still ahead of now. The result is the latest past occurrence of that time. For
     * example, `from` at 18:00 with now at 10:00 gives yesterday at 18:00. The milliseconds come
     * from the current time.
     */
    public static Date computeLastTrack(Date from) {

        final Calendar cal = Calendar.getInstance();
        cal.setTime(from);

        final int hours = cal.get(Calendar.HOUR_OF_DAY);
        final int minutes = cal.get(Calendar.MINUTE);
        final int seconds = cal.get(Calendar.SECOND);

        cal.setTime(new Date());

        final int day = cal.get(Calendar.DATE);
        final int month = cal.get(Calendar.MONTH);
        final int year = cal.get(Calendar.YEAR);

        cal.set(year, month, day, hours, minutes, seconds);

        final Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(new Date());

        if (currentDate.before(cal)) {

            cal.add(Calendar.DATE, -1);
        }

        return cal.getTime();

    }

    public static float computeOnePercentInMs(Date from, Date to) {
        return (float) getMsInBetween(from, to) / 100;
    }

    /**
     * Checks the periods in declared order. oneoff's ms() is -1, and any long modulo -1 is 0, so a
     * value that divides by neither 30 nor 365 days gives oneoff.
     */
    public static BillingPeriod findLargest(Long value) {

        if (value == null)
            return BillingPeriod.oneoff;

        for (BillingPeriod p : BillingPeriod.values()) {
            if (value % p.ms() == 0) {
                return p;
            }
        }

        return BillingPeriod.montly;

    }

    /**
     * For example, a 30-day window makes one percent 25,920,000 ms. A 12-hour gap of 43,200,000 ms
     * then gives 1.67, which rounds to 1.7.
     */
    public static float getLeftPercentage(Date from, Date to) {
        float onePercent = computeOnePercentInMs(from, to);

        final Date lastTrack = computeLastTrack(to);
        final long ms = getMsInBetween(lastTrack, to);

        return normalizePercentage(ms / onePercent);
    }

    public static long getMsInBetween(Date from, Date to) {
        return Math.abs(from.getTime() - to.getTime());
    }

    public static float normalizePercentage(float per) {
        if (per > 100)
            return 100;

        // Rounds to one decimal by formatting the value and parsing it back. Negative values are
        // not clamped.
        return Float.valueOf(new DecimalFormat("0.0").format(per));
    }

    public Integer getDelta(Long value) {
        if (value == null)
            return (int) 1;

        return (int) (value / ms());
    }

    /**
     * oneoff has no case here, so it gets -1.
     */
    public long ms() {
        switch (this) {
            case montly:
                return TimeUnit.DAYS.toMillis(30);
            case yearly:
                return TimeUnit.DAYS.toMillis(365);

        }

        return -1;
    }

    /**
     * Returns the period closest in absolute distance, and a tie keeps the earlier constant. For
     * example, 400 days is 35 days from yearly and 370 days from montly, so the result is yearly.
     * totalMilis must not be null.
     */
    public static BillingPeriod valueOf(Long totalMilis) {

        long minDiff = 0;
        BillingPeriod bp = null;

        for (BillingPeriod p : BillingPeriod.values()) {
            long abs = Math.abs(totalMilis - p.ms());

            if (abs == 0)
                return p;

            if (bp == null || abs < minDiff) {
                minDiff = abs;
                bp = p;

            }
        }
        return bp;
    }
}
