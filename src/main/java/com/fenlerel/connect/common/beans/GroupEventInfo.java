/*
 * Serializable description of one group event: who caused it, its kind, when it happened, and,
 * depending on the kind, a message or a list of affected files or accounts. toShortString switches
 * on the type to choose which of those to summarize, while toString prints the list sizes instead
 * of their contents. The list and map fields start empty, so size calls work on a fresh instance.
 * The String constructor fills a fixed filesAdded sample.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.StreamStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupEventInfo implements Serializable {
    private static final long serialVersionUID = -3505506057481227520L;

    /**
     * accountId is a separate field, and nothing in this class keeps it in step with this profile.
     */
    private AccountProfile account;

    private String accountId;

    /**
     * Accounts affected by accountsAdded and accountsRemoved events; toShortString reports only
     * their count.
     */
    private List<AccountProfile> accounts = new ArrayList<AccountProfile>();

    private Date date;

    private long eventId;

    /**
     * Files affected by filesAdded and filesRemoved events; both toShortString and toString report
     * only the count.
     */
    private List<GroupFileInfo> files = new ArrayList<GroupFileInfo>();

    private long groupId;

    private String message;

    ///additional properties
    private Map<String, String> metadata = new HashMap<String, String>();

    /**
     * Starts as an empty map, so callers can put entries without a null check unless setPayload
     * has stored null.
     */
    private Map<String, String> payload = new HashMap<String, String>();
    //some events will indicate that an item has been removed at a date
    private Date removed;

    private GroupEventType type;

    public GroupEventInfo() {
    }

    /**
     * Builds a fixed sample: group 2, event 1, type filesAdded, dated now, with an AccountProfile
     * built from the same string. files and accounts stay empty, so toShortString gives
     * "filesAdded 0".
     */
    public GroupEventInfo(String testValue) {
        this.groupId = 2;
        this.eventId = 1;
        this.accountId = "account1@email.com";
        this.account = new AccountProfile(testValue);
        this.type = GroupEventType.filesAdded;
        this.date = new Date();
    }

    public AccountProfile getAccount() {
        return account;
    }

    public String getAccountId() {
        return accountId;
    }

    public List<AccountProfile> getAccounts() {
        return accounts;
    }

    public Date getDate() {
        return date;
    }

    public long getEventId() {
        return eventId;
    }

    public List<GroupFileInfo> getFiles() {
        return files;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public Map<String, String> getPayload() {
        return payload;
    }

    public Date getRemoved() {
        return removed;
    }

    public GroupEventType getType() {
        return type;
    }

    public void setAccount(AccountProfile account) {
        this.account = account;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAccounts(List<AccountProfile> accounts) {
        this.accounts = accounts;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setFiles(List<GroupFileInfo> files) {
        this.files = files;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setPayload(Map<String, String> payload) {
        this.payload = payload;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public void setType(GroupEventType type) {
        this.type = type;
    }

    /**
     * A null type gives "no type". A message event appends the message text, giving "message null"
     * when none is set. File and account events append the list size, so filesRemoved with three
     * files gives "filesRemoved 3". Any other type prints only its name. If setFiles or
     * setAccounts stored null, the matching size call throws.
     */
    public String toShortString() {
        if (type == null)
            return "no type";
        else switch (type) {
            case message:
                return type + " " + getMessage();
            case filesAdded:
            case filesRemoved:
                return type + " " + getFiles().size();
            case accountsAdded:
            case accountsRemoved:
                return type + " " + getAccounts().size();
            default:
                return type.toString();
        }
    }

    /**
     * Prints the sizes of accounts and files rather than their entries, so both lists must be
     * non-null here as well.
     */
    @Override
    public String toString() {
        return "GroupEventInfo{" +
            "type=" + type +
            ", date=" + date +
            ", accountId='" + accountId + '\'' +
            ", account=" + account +
            ", accounts=" + accounts.size() +
            ", files=" + files.size() +
            '}';
    }

    /**
     * Serializable pairing of a file result with an access string and a stream status; it is the
     * element type of files.
     */
    public static class GroupFileInfo implements Serializable {
        private static final long serialVersionUID = -2661513106516594970L;

        private String access;

        private FileResult file;

        private StreamStatus status;

        public GroupFileInfo() {
        }

        public String getAccess() {
            return access;
        }

        public FileResult getFile() {
            return file;
        }

        public StreamStatus getStatus() {
            return status;
        }

        public void setAccess(String access) {
            this.access = access;
        }

        public void setFile(FileResult file) {
            this.file = file;
        }

        public void setStatus(StreamStatus status) {
            this.status = status;
        }

        public GroupFileInfo(FileResult file, String access, StreamStatus status) {
            this.file = file;
            this.access = access;
            this.status = status;
        }

    }
}
