package com.fenlerel.connect.common.beans;

import java.util.List;

/**
 * A page of group events together with the profile of an unknown adder, if any.
 */
public class GroupEventsList extends PaginatedResults<GroupEventInfo> {

    private com.fenlerel.connect.common.beans.AccountProfile addedByUnknown;

    public GroupEventsList() {
    }

    /**
     * Passes the argument string and results to the PaginatedResults constructor, then stores the
     * profile through the setter.
     */
    public GroupEventsList(String testValue, List<GroupEventInfo> results, AccountProfile addedByUnknown) {
        super(testValue, results);
        setAddedByUnknown(addedByUnknown);
    }

    public AccountProfile getAddedByUnknown() {
        return addedByUnknown;
    }

    public void setAddedByUnknown(com.fenlerel.connect.common.beans.AccountProfile addedByUnknown) {
        this.addedByUnknown = addedByUnknown;
    }
}
