/*
 * Records the outcome of adding one account to a subscription: identifiers, contact details, a
 * StatusType result, role, master flag, attached devices and the time the record was made. The
 * nine-argument constructor fills every field except devices and stamps processed with the current
 * time, and the four-argument constructor delegates to it. SubscriptionAccountsStatus keeps a list
 * of these and splits them on whether statusType is added.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.api.Subscriptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubscriptionAccountStatus {

    /**
     * Only added counts as success: SubscriptionAccountsStatus.loadErrors reports every other
     * constant, so any new constant added here is treated as an error there.
     */
    public enum StatusType {
        added, tooManyAccounts, alreadyPartOfThisSub, alreadyPartOfOtherSub, error
    }

    /**
     * Starts as an empty list that no constructor fills, so getDevices returns an empty list
     * unless setDevices has replaced it.
     */
    private List<Subscriptions.AccountDevice> devices = new ArrayList<>();

    private String accountId;

    private String account;

    private String name;

    /**
     * Both constructors copy name into this field as well, but setName and setAccountName change
     * the two fields separately afterwards.
     */
    private String accountName;

    private String accountEmail;

    private String accountPhone;

    private Date added;

    private StatusType statusType;

    private UserRole role;
    /**
     * The accessors are isMaster and setMaster, so bean tools see this as a property called
     * master.
     */
    private boolean isMaster;
    /**
     * Set only by the argument-taking constructors; the no-argument constructor leaves it null
     * until setProcessed is called.
     */
    private Date processed;

    public SubscriptionAccountStatus() {
    }

    public String getAccount() {
        return account;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountPhone() {
        return accountPhone;
    }

    public Date getAdded() {
        return added;
    }

    public List<Subscriptions.AccountDevice> getDevices() {
        return devices;
    }

    public String getName() {
        return name;
    }

    public Date getProcessed() {
        return processed;
    }

    public UserRole getRole() {
        return role;
    }

    public StatusType getStatusType() {
        return statusType;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAccountEmail(String accountEmail) {
        this.accountEmail = accountEmail;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountPhone(String accountPhone) {
        this.accountPhone = accountPhone;
    }

    public void setAdded(Date added) {
        this.added = added;
    }

    public void setDevices(List<Subscriptions.AccountDevice> devices) {
        this.devices = devices;
    }

    public void setMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProcessed(Date processed) {
        this.processed = processed;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    public void setStatusType(StatusType statusType) {
        this.statusType = statusType;
    }

    public SubscriptionAccountStatus(String accountId, String account, String name, StatusType statusType) {
        // Passes null for email, phone, added and role and false for isMaster, so a record made
        // this way has only ids, name and status.
        this(accountId, account, name, null, null, null, null, false, statusType);
    }

    public SubscriptionAccountStatus(String accountId,
                                     String account,
                                     String name,
                                     String accountEmail,
                                     String accountPhone,
                                     Date added,
                                     UserRole role,
                                     boolean isMaster,
                                     StatusType statusType) {
        this.accountId = accountId;
        this.account = account;
        this.name = name;
        // Name is stored twice on purpose of this constructor: as name and as accountName.
        this.accountName = name;
        this.accountEmail = accountEmail;
        this.accountPhone = accountPhone;
        this.added = added;
        this.statusType = statusType;
        this.role = role;
        this.isMaster = isMaster;
        // Stamped when the record is built, not when it is later stored or updated.
        processed = new Date();
    }
}
