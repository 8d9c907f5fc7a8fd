/*
 * Aggregates per-account results of one batch of subscription account additions: a list of
 * SubscriptionAccountStatus entries, a list of pending account strings, and start, update and
 * finish times. loadAdded and loadErrors read the same statuses list and split it on whether each
 * entry's statusType is added. The String constructor builds a sample with five results and two
 * pending accounts.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.beans.SubscriptionAccountStatus.StatusType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SubscriptionAccountsStatus {

    private List<SubscriptionAccountStatus> statuses = new ArrayList<>();

    private List<String> pending = new ArrayList<>();

    private Date started;

    private Date updated;

    private Date finished;

    public SubscriptionAccountsStatus() {
    }

    public Date getFinished() {
        return finished;
    }

    public List<String> getPending() {
        return pending;
    }

    public Date getStarted() {
        return started;
    }

    public List<SubscriptionAccountStatus> getStatuses() {
        return statuses;
    }

    public List<String> loadAdded() {
        List<String> res = new ArrayList<>();

        for (SubscriptionAccountStatus status : statuses) {
            if(status.getStatusType() == SubscriptionAccountStatus.StatusType.added) {
                res.add(status.getAccount());
            }
        }

        return res;
    }

    /**
     * Collects only the status types, not the accounts, of every entry that is not added, keeping
     * duplicates; an entry with a null statusType is included too, since null is not added. For
     * the sample this gives alreadyPartOfThisSub, alreadyPartOfOtherSub, tooManyAccounts.
     */
    public List<StatusType> loadErrors() {
        List<StatusType> res = new ArrayList<>();

        for (SubscriptionAccountStatus status : statuses) {
            StatusType statusType = status.getStatusType();
            if(statusType != StatusType.added) {
                res.add(statusType);
            }
        }

        return res;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public void setPending(List<String> pending) {
        this.pending = pending;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public void setStatuses(List<SubscriptionAccountStatus> statuses) {
        this.statuses = statuses;
    }

    /**
     * The description argument is not stored; each entry gets a random UUID as accountId, and
     * finished stays null.
     */
    public SubscriptionAccountsStatus(String description) {
        started = new Date();
        updated = new Date();

        StatusType added = StatusType.added;
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(), "user1@tst.com", "user1", added));
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(), "user2@tst.com", "user2", added));
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(), "user3@tst.com", "user3", StatusType.alreadyPartOfThisSub));
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(), "user4@tst.com", "user4", StatusType.alreadyPartOfOtherSub));
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(), "user5@tst.com", "user5", StatusType.tooManyAccounts));

        pending.add("user6@tst.com");
        pending.add("user7@tst.com");
    }

    /**
     * statuses and pending keep their empty initial lists here.
     */
    public SubscriptionAccountsStatus(Date started, Date updated, Date finished) {
        this.started = started;
        this.updated = updated;
        this.finished = finished;
    }
}
