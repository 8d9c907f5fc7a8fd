/*
 * Criteria bean for choosing group events by a date window and a file-name pattern. Any of the
 * three fields may be null, and this class does no matching itself.
 */
package com.fenlerel.connect.common.beans;

import java.util.Date;

public class GroupEventsFilter {

    private String filenamePattern;

    private Date maxDate;

    private Date minDate;

    public GroupEventsFilter() {
    }

    /**
     * The argument is not read, so every field stays null.
     */
    public GroupEventsFilter(String testValue) {
    }

    /**
     * Parameters come in the order min, max, pattern, which is not the order the fields are
     * declared in.
     */
    public GroupEventsFilter(Date minDate, Date maxDate, String filenamePattern) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.filenamePattern = filenamePattern;
    }

    public String getFilenamePattern() {
        return filenamePattern;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setFilenamePattern(String filenamePattern) {
        this.filenamePattern = filenamePattern;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
