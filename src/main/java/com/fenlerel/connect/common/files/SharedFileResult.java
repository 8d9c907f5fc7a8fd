/*
 * A FileResult that adds who owns the shared file and the date it was shared with the current
 * user. Both additions start null and are only filled through setters.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;

import java.util.Date;

public class SharedFileResult extends FileResult {

    private AccountProfile owner;

    private Date sharedWithMeDate;

    public SharedFileResult() {}

    /**
     * Passes the label to FileResult, leaving owner and share date null.
     */
    public SharedFileResult(String label) {
        super(label);
    }

    public AccountProfile getOwner() {
        return owner;
    }

    public Date getSharedWithMeDate() {
        return sharedWithMeDate;
    }

    public void setOwner(AccountProfile owner) {
        this.owner = owner;
    }

    public void setSharedWithMeDate(Date sharedWithMeDate) {
        this.sharedWithMeDate = sharedWithMeDate;
    }

}
