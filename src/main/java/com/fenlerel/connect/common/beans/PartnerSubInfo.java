/*
 * Records one subscription linked to an account: the account id and alias, the subscription id,
 * and times for conversion, conversion from activation, expiry and disabling. Each field carries a
 * Description annotation. The five-argument constructor leaves expires and disabled null. The
 * seven-argument constructor delegates to it and then sets those two. Any Date can be null, and
 * nothing here checks their order.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;

import java.util.Date;

public class PartnerSubInfo {
    @Description("Account id")
    private String accountId;
    @Description("Account alias")
    private String accountAlias;
    @Description("Subscription id")
    private long subscriptionId;
    @Description("Date of subscription creation")
    private Date converted;
    @Description("Date of creating subscription conversion from activation")
    private Date convertedFromActivation;
    @Description("Date of subscription expiration")
    private Date expires;
    @Description("Date when the subscription was disabled")
    private Date disabled;

    /**
     * Leaves every reference field null and subscriptionId 0. The one-String constructor of
     * PartnerSubscriptionKeyProfile builds its list entries this way.
     */
    public PartnerSubInfo() {
    }

    public String getAccountAlias() {
        return this.accountAlias;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public Date getConverted() {
        return this.converted;
    }

    public Date getConvertedFromActivation() {
        return this.convertedFromActivation;
    }

    public Date getDisabled() {
        return disabled;
    }

    public Date getExpires() {
        return expires;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setAccountAlias(String xiAccountAlias) {
        this.accountAlias = xiAccountAlias;
    }

    public void setAccountId(String xiAccountId) {
        this.accountId = xiAccountId;
    }

    public void setConverted(Date xiConverted) {
        this.converted = xiConverted;
    }

    public void setConvertedFromActivation(Date xiConvertedFromActivation) {
        this.convertedFromActivation = xiConvertedFromActivation;
    }

    public void setDisabled(Date disabled) {
        this.disabled = disabled;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Prints all seven fields, and a null date appears as "null".
     */
    public String toString() {
        return "PartnerSubInfo{accountId='" + this.accountId + '\'' + ", accountAlias='" + this.accountAlias + '\'' + ", subscriptionId=" + this.subscriptionId + ", converted=" + this.converted + ", convertedFromActivation=" +
            this.convertedFromActivation + ", expires=" + expires + ", disabled=" + disabled + '}';
    }

    public PartnerSubInfo(String accountId, String accountAlias, long subscriptionId, Date converted, Date convertedFromActivation) {
        this.accountId = accountId;
        this.accountAlias = accountAlias;
        this.subscriptionId = subscriptionId;
        this.converted = converted;
        this.convertedFromActivation = convertedFromActivation;
    }

    /**
     * Calling this(...) first keeps the five shared assignments in one place, so only expires and
     * disabled are added here.
     */
    public PartnerSubInfo(String accountId, String accountAlias, long subscriptionId, Date converted, Date convertedFromActivation, Date expires, Date disabled) {
        this(accountId, accountAlias, subscriptionId, converted, convertedFromActivation);
        this.expires = expires;
        this.disabled = disabled;
    }
}
