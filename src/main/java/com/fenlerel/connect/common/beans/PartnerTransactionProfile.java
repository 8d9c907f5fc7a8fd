/*
 * Mutable bean for one partner transaction: the batch and subscription it belongs to, an amount, a
 * creation time, an admin name and a partner account id. Values come in through the setters or the
 * all-fields constructor, and the String constructor builds a sample that only has a batch set.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;

@Example
public class PartnerTransactionProfile {

    private PartnerBatchProfile batch;

    private PartnerSubscriptionProfile subscription;

    private double amount;

    /**
     * Defaults to the moment the object is built; the all-fields constructor replaces it with
     * whatever is passed, null included.
     */
    private Date created = new Date();

    private String admin;

    private PartnerAccountId accountId;

    public PartnerTransactionProfile() {
    }

    public PartnerAccountId getAccountId() {
        return accountId;
    }

    public String getAdmin() {
        return admin;
    }

    public double getAmount() {
        return amount;
    }

    public PartnerBatchProfile getBatch() {
        return batch;
    }

    public Date getCreated() {
        return created;
    }

    public PartnerSubscriptionProfile getSubscription() {
        return subscription;
    }

    public void setAccountId(PartnerAccountId accountId) {
        this.accountId = accountId;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setBatch(PartnerBatchProfile batch) {
        this.batch = batch;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setSubscription(PartnerSubscriptionProfile subscription) {
        this.subscription = subscription;
    }

    @Override
    public String toString() {
        // The subscription field is left out of this text, so two profiles that differ only in
        // subscription print the same.
        return "PartnerTransactionProfile{" +
                "batch=" + batch +
                ", amount=" + amount +
                ", created=" + created +
                ", admin='" + admin + '\'' +
                ", accountId=" + accountId +
                '}';
    }

    /**
     * The note argument is not stored; only batch is filled, so subscription, admin and accountId
     * stay null, amount stays 0 and created keeps the construction time.
     */
    public PartnerTransactionProfile(String note) {
        this.batch = new PartnerBatchProfile("");
    }

    /**
     * Stores every argument as given with no checks, so a null created here overrides the field's
     * default.
     */
    public PartnerTransactionProfile(PartnerBatchProfile batch, PartnerSubscriptionProfile subscription, double amount, Date created, String admin, PartnerAccountId accountId) {
        this.batch = batch;
        this.subscription = subscription;
        this.amount = amount;
        this.created = created;
        this.admin = admin;
        this.accountId = accountId;
    }
}
