/*
 * Bean pairing an AccountProfile with the time it was blocked. It has a no-argument constructor
 * and setters, so it can be filled field by field; both fields start null.
 */
package com.fenlerel.connect.common.beans;

import java.util.Date;

/**
 * An account blocked from a group, and when.
 */
public class BlockedProfile {
    private AccountProfile profile;
    private Date blocked;

    public AccountProfile getProfile() {
        return profile;
    }

    public void setProfile(AccountProfile profile) {
        this.profile = profile;
    }

    public Date getBlocked() {
        return blocked;
    }

    public void setBlocked(Date blocked) {
        this.blocked = blocked;
    }
}
