/*
 * Serializable snapshot of a group as a user sees it: identity, creator, members and member ids,
 * activity and event counters, and dates for muting, hiding, clearing and deletion. maxActive
 * folds a list of groups into their latest lastActive date. The String constructor builds a test
 * group from a spec string. getTestInfo parses that spec into a member prefix, a personal flag and
 * a count, which then fill members, totalMembers and creator.
 */
package com.fenlerel.connect.common.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupProfile implements Serializable {

    private static final long serialVersionUID = -9030045616810498681L;

    private boolean dirty;

    private long id;

    private Date created;

    private boolean personal;

    private String creator;

    private AccountProfile addedByUnknown;

    /**
     * members and memberIds are independent collections; nothing in this class keeps them in step
     * or derives either one from the other.
     */
    private List<AccountProfile> members = new ArrayList<>();

    private Set<String> memberIds = new HashSet<>();

    private Date clearedContent;

    private Date lastActive;
    private Date muted;
    private String name;
    private String photoUrl;

    private GroupEventInfo lastEvent;

    /**
     * Set on its own rather than computed, so it can differ from members.size(); the test
     * constructor sets both from the same count.
     */
    private int totalMembers;
    private Date newestEvent;

    private int numNewEvents;

    private Date hidden;

    private Date deleted;

    private boolean firstTimeOpen;

    public GroupProfile() {
    }

    /**
     * Starts at the epoch and keeps the latest non-null lastActive, so an empty list or all-null
     * dates return the epoch rather than null. For groups active at times t1 and then t2 with t1
     * before t2, the result is t2. Because before is strict, a later equal date does not replace
     * the one already kept.
     */
    public static Date maxActive(List<GroupProfile> groups) {
        Date maxActive = new Date(0);
        for (GroupProfile group : groups) {
            Date newDate = group.getLastActive();
            if (newDate != null && maxActive.before(newDate))
                maxActive = newDate;
        }
        return maxActive;
    }

    public AccountProfile getAddedByUnknown() {
        return addedByUnknown;
    }

    public Date getClearedContent() {
        return clearedContent;
    }

    public Date getCreated() {
        return created;
    }

    public String getCreator() {
        return creator;
    }

    public Date getDeleted() {
        return deleted;
    }

    public Date getHidden() {
        return hidden;
    }

    public long getId() {
        return id;
    }

    public Date getLastActive() {
        return lastActive;
    }

    public GroupEventInfo getLastEvent() {
        return lastEvent;
    }

    public Set<String> getMemberIds() {
        return memberIds;
    }

    public List<AccountProfile> getMembers() {
        return members;
    }

    public Date getMuted() {
        return muted;
    }

    public String getName() {
        return name;
    }

    public Date getNewestEvent() {
        return newestEvent;
    }

    public int getNumNewEvents() {
        return numNewEvents;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getTotalMembers() {
        return totalMembers;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isFirstTimeOpen() {
        return firstTimeOpen;
    }

    public boolean isPersonal() {
        return personal;
    }

    public void setAddedByUnknown(AccountProfile addedByUnknown) {
        this.addedByUnknown = addedByUnknown;
    }

    public void setClearedContent(Date clearedContent) {
        this.clearedContent = clearedContent;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setFirstTimeOpen(boolean firstTimeOpen) {
        this.firstTimeOpen = firstTimeOpen;
    }

    public void setHidden(Date hidden) {
        this.hidden = hidden;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastActive(Date lastActive) {
        this.lastActive = lastActive;
    }

    public void setLastEvent(GroupEventInfo lastEvent) {
        this.lastEvent = lastEvent;
    }

    public void setMemberIds(Set<String> memberIds) {
        this.memberIds = memberIds;
    }

    public void setMembers(List<AccountProfile> members) {
        this.members = members;
    }

    public void setMuted(Date muted) {
        this.muted = muted;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNewestEvent(Date newestEvent) {
        this.newestEvent = newestEvent;
    }

    public void setNumNewEvents(int numNewEvents) {
        this.numNewEvents = numNewEvents;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setTotalMembers(int totalMembers) {
        this.totalMembers = totalMembers;
    }

    /**
     * For id 7, a personal group gives "7 (personal)  " with two trailing spaces, followed by the
     * members list's own toString. A non-personal group gives "7 " followed by the list.
     */
    @Override
    public String toString() {
        return getId() + (personal ? " (personal) " : "") + " " + getMembers();
    }

    /**
     * The spec "user,true,3" gives members user1, user2 and user3, personal true, totalMembers 3
     * and creator user1. The spec "user" alone gives five non-personal members. memberIds stays
     * empty. The whole spec string is also passed to GroupEventInfo for lastEvent.
     */
    public GroupProfile(String testType) {
        this.id = 12345;
        this.created = new Date();
        TestInfo testInfo = getTestInfo(testType);
        // Members are numbered from 1, so creator (the prefix plus "1") names the first member
        // whenever the count is at least 1. With a count of 0 the list is empty, but creator is
        // still set.
        for (int i = 1; i <= testInfo.accountCount; ++i) {
            this.members.add(new AccountProfile(testInfo.accountPrefix + i));
        }
        this.personal = testInfo.isPersonal;
        this.lastActive = new Date();
        this.newestEvent = new Date();
        this.totalMembers = testInfo.accountCount;
        this.creator = testInfo.accountPrefix + "1";
        this.numNewEvents = 2;
        this.lastEvent = new GroupEventInfo(testType);
        this.name = "Test name";
    }

    /**
     * Parses "prefix[,personal[,count]]" into test settings; count defaults to 5.
     */
    private TestInfo getTestInfo(String testType) {
        String[] parts = testType.split(",");
        String accountPrefix = parts[0];
        // Only an exact "true" counts; "True" or "yes" give false.
        boolean isPersonal = parts.length >= 2 ? parts[1].equals("true") : false;
        // A non-numeric third part makes Integer.valueOf throw NumberFormatException; a negative
        // count simply yields no members.
        int accountCount = parts.length >= 3 ? Integer.valueOf(parts[2]) : 5;
        return new TestInfo(accountPrefix, accountCount, isPersonal);
    }

    private class TestInfo {
        public final String accountPrefix;
        public final int accountCount;
        public final boolean isPersonal;

        public TestInfo(String accountPrefix, int accountCount, boolean isPersonal) {
            this.accountPrefix = accountPrefix;
            this.accountCount = accountCount;
            this.isPersonal = isPersonal;
        }
    }
}
