/*
 * Describes a batch: its counters (count, generated, consumed, converted), price, product, plan,
 * billing period and period delta, and the reseller and account it belongs to. It also holds
 * activations per key, a reservation expiration and a disabled flag. Most setters return void, but
 * setDisabled, setNumActivationsPerKey and setReservationExpiration return this. The full
 * constructor takes none of those three values, so a caller that needs them chains them after it,
 * for example new PartnerBatchProfile(...).setNumActivationsPerKey(3).setDisabled(true). No setter
 * compares the counters, so consumed can exceed generated.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;
import java.util.UUID;

@Example
public class PartnerBatchProfile {
    private int consumed;
    private int converted;
    private int count;
    private Date created;
    private int generated;
    private String id;
    private String name;
    private int numActivationsPerKey;
    private BillingPeriod period;
    private int periodDelta;
    private String plan;
    private double price;
    private String product;
    private PartnerResellerProfile reseller;
    private long reservationExpiration;
    private PartnerAccountId account;


    /**
     * toString does not print this field, and neither value constructor sets it, so it is false
     * until setDisabled is called.
     */
    private boolean disabled;

    public PartnerBatchProfile() {
    }

    public PartnerAccountId getAccount() {
        return account;
    }

    public int getConsumed() {
        return this.consumed;
    }

    public int getConverted() {
        return this.converted;
    }

    public int getCount() {
        return this.count;
    }

    public Date getCreated() {
        return this.created;
    }

    public int getGenerated() {
        return this.generated;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getNumActivationsPerKey() {
        return this.numActivationsPerKey;
    }

    public BillingPeriod getPeriod() {
        return this.period;
    }

    public int getPeriodDelta() {
        return this.periodDelta;
    }

    public String getPlan() {
        return this.plan;
    }

    public double getPrice() {
        return this.price;
    }

    public String getProduct() {
        return this.product;
    }

    public PartnerResellerProfile getReseller() {
        return this.reseller;
    }

    public long getReservationExpiration() {
        return this.reservationExpiration;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setAccount(PartnerAccountId account) {
        this.account = account;
    }

    public void setConsumed(int consumed) {
        this.consumed = consumed;
    }

    public void setConverted(int converted) {
        this.converted = converted;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCreated(Date xiCreated) {
        this.created = xiCreated;
    }

    /**
     * Returns this for chaining, unlike the plain void setters.
     */
    public PartnerBatchProfile setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public void setGenerated(int generated) {
        this.generated = generated;
    }

    public void setId(String xiId) {
        this.id = xiId;
    }

    public void setName(String xiName) {
        this.name = xiName;
    }

    public PartnerBatchProfile setNumActivationsPerKey(int numActivationsPerKey) {
        this.numActivationsPerKey = numActivationsPerKey;
        return this;
    }

    public void setPeriod(BillingPeriod period) {
        this.period = period;
    }

    public void setPeriodDelta(int periodDelta) {
        this.periodDelta = periodDelta;
    }

    public void setPlan(String xiPlan) {
        this.plan = xiPlan;
    }

    public void setPrice(double xiPrice) {
        this.price = xiPrice;
    }

    public void setProduct(String xiProduct) {
        this.product = xiProduct;
    }

    public void setReseller(PartnerResellerProfile reseller) {
        this.reseller = reseller;
    }

    public PartnerBatchProfile setReservationExpiration(long reservationExpiration) {
        this.reservationExpiration = reservationExpiration;
        return this;
    }

    /**
     * Prints every field except disabled. reseller and account appear through their own toString.
     */
    @Override
    public String toString() {
        return "PartnerBatchProfile{id='" + this.id + '\'' + ", name='" + this.name + '\'' + ", count=" + this.count + ", generated=" + this.generated + ", consumed=" + this.consumed + ", converted=" + this.converted + ", price=" + this.price
            + ", product='" + this.product + '\'' + ", plan='" + this.plan + '\'' + ", period=" + this.period + ", periodDelta=" + this.periodDelta + ", reseller=" + this.reseller + ", account=" + this.account + ", numActivationsPerKey="
            + this.numActivationsPerKey + ", reservationExpiration=" + this.reservationExpiration + ", created=" + this.created + '}';
    }

    /**
     * The argument is never read. The batch gets a random UUID id, a count and generated of 100,
     * consumed of 42, a price of 10.0, plan "personal" and period montly. name, created, reseller
     * and account stay null. converted, periodDelta, numActivationsPerKey and
     * reservationExpiration stay 0.
     */
    public PartnerBatchProfile(String xxx) {
        this.id = UUID.randomUUID().toString();
        this.count = 100;
        this.generated = 100;
        this.consumed = 42;
        this.price = 10.0d;
        this.product = "OFICESUITE_NOW";
        this.plan = "personal";
        this.period = BillingPeriod.montly;
    }

    /**
     * Assigns the fourteen values as given and stores reseller and account by reference.
     * numActivationsPerKey and reservationExpiration stay 0 and disabled stays false.
     */
    public PartnerBatchProfile(String id, String name, Date created, int count, int generated, int consumed, int converted, double price, String product, String plan, BillingPeriod period, int periodDelta,
        PartnerResellerProfile reseller, PartnerAccountId account) {
        this.id = id;
        this.name = name;
        this.created = created;
        this.count = count;
        this.generated = generated;
        this.consumed = consumed;
        this.converted = converted;
        this.price = price;
        this.product = product;
        this.plan = plan;
        this.period = period;
        this.periodDelta = periodDelta;
        this.reseller = reseller;
        this.account = account;
    }
}
