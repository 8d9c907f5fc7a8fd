/*
 * One search hit under a group id: either the group itself or a GroupFileOrMember entry inside it.
 * Which one depends on the two-argument constructor used, and the other field stays null.
 */
package com.fenlerel.connect.common.beans;

public class GroupSearchResult {
    private GroupFileOrMember event;

    private GroupProfile group;

    private long groupId;

    public GroupSearchResult() {
    }

    public GroupSearchResult(long groupId, GroupProfile group) {
        this.groupId = groupId;
        this.group = group;
    }

    public GroupSearchResult(long groupId, GroupFileOrMember event) {
        this.groupId = groupId;
        this.event = event;
    }

    /**
     * Unlike the other constructors, this sets both group and event. The string must parse as a
     * long, so a spec containing commas throws. For example, "42" gives id 42 and five members
     * named 421 through 425.
     */
    public GroupSearchResult(String testValue) {
        this.groupId = Long.valueOf(testValue);
        this.group = new GroupProfile(testValue);
        this.event = new GroupFileOrMember(testValue);
    }

    public GroupFileOrMember getEvent() {
        return event;
    }

    public GroupProfile getGroup() {
        return group;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setEvent(GroupFileOrMember event) {
        this.event = event;
    }

    public void setGroup(GroupProfile group) {
        this.group = group;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "GroupSearchResult{" +
            "groupId=" + groupId +
            ", group=" + group +
            ", file=" + event +
            '}';
    }
}
