/*
 * A user's group settings: the accounts they blocked and the groups they muted, each with the date
 * it happened, plus a cursor string. Both lists start empty. The three-argument constructor and
 * the setters replace them with the given references, which may be null.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupsConfiguration {
    private List<ItemBlocked> blocked = new ArrayList<ItemBlocked>();

    /**
     * An opaque string kept alongside the lists; nothing in this class reads or builds it.
     */
    private String cursor;

    private List<ItemMuted> muted = new ArrayList<ItemMuted>();

    public GroupsConfiguration() {
    }

    /**
     * The argument is not read, so both lists stay empty and cursor stays null.
     */
    public GroupsConfiguration(String testValue) {
    }

    public GroupsConfiguration(List<ItemBlocked> blocked, List<ItemMuted> muted, String cursor) {
        this.blocked = blocked;
        this.muted = muted;
        this.cursor = cursor;
    }

    public List<ItemBlocked> getBlocked() {
        return blocked;
    }

    public String getCursor() {
        return cursor;
    }

    public List<ItemMuted> getMuted() {
        return muted;
    }

    public void setBlocked(List<ItemBlocked> blocked) {
        this.blocked = blocked;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setMuted(List<ItemMuted> muted) {
        this.muted = muted;
    }

    /**
     * One blocked account, identified by account id, with the date it was blocked.
     */
    public static class ItemBlocked {
        private String accountId;

        private Date blocked;

        public ItemBlocked() {
        }

        public ItemBlocked(String accountId, Date blocked) {
            this.accountId = accountId;
            this.blocked = blocked;
        }

        public String getAccountId() {
            return accountId;
        }

        public Date getBlocked() {
            return blocked;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public void setBlocked(Date blocked) {
            this.blocked = blocked;
        }

    }

    /**
     * One muted group, identified by numeric group id, with the date it was muted; the no-argument
     * constructor leaves groupId at 0.
     */
    public static class ItemMuted {
        private long groupId;

        private Date muted;

        public ItemMuted() {
        }

        public ItemMuted(long groupId, Date muted) {
            this.groupId = groupId;
            this.muted = muted;
        }

        public long getGroupId() {
            return groupId;
        }

        public Date getMuted() {
            return muted;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public void setMuted(Date muted) {
            this.muted = muted;
        }

    }
}
