package com.fenlerel.connect.common.beans;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ListEventsFilter {
    private Date max;

    private Date min;

    public ListEventsFilter() {
    }

    public ListEventsFilter(Date min, Date max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Expects two dates separated by ", ", e.g. "January 5, 2020, March 1, 2020". The split
     * happens only at a ", " followed by a non-digit, so each date's own comma before the year
     * stays within that date. Fewer than two parts throws.
     */
    public ListEventsFilter(String testValue) {
        String[] parts = testValue.split(", (?=\\D)");
        this.min = strToDate(parts[0]);
        this.max = strToDate(parts[1]);
    }

    /**
     * Both bounds are inclusive: a date equal to min or max applies. A null filter, a null date or
     * a null bound never excludes.
     */
    public static boolean applies(Date date, ListEventsFilter filter) {
        if (filter != null && date != null) {
            if (filter.getMin() != null && filter.getMin().after(date)) return false;
            if (filter.getMax() != null && filter.getMax().before(date)) return false;
        }
        return true;
    }

    private Date strToDate(String testValue) {
        // The English locale is fixed so that month names parse on any device's default locale.
        DateFormat format = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
        try {
            return format.parse(testValue);
        } catch (ParseException e) {
            // An unparseable value becomes null, which applies() treats as an open bound.
            return null;
        }
    }

    public Date getMax() {
        return max;
    }

    public Date getMin() {
        return min;
    }

    public void setMax(Date max) {
        this.max = max;
    }

    public void setMin(Date min) {
        this.min = min;
    }
}
