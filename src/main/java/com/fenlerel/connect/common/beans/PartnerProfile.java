/*
 * Describes a partner: id, name, creation time, master contact, balance and currency, a meta map,
 * an access map from string keys to flags, and a product catalog. The catalog nests three levels.
 * products maps a product key to a ProductProfile, whose plans map a plan key to a PlanProfile,
 * whose prices map a BillingPeriod to a price. PlanProfileType marks each plan as key or manual.
 * Getters return the live maps and setters store references, so callers share them with this
 * object.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Example
public class PartnerProfile {
    private Map<String, Boolean> access;
    private double balance;
    private Date created;
    private String currency;
    private long id;
    private String masterEmail;
    private String masterName;
    private Map<String, String> meta;
    private String name;
    private Map<String, ProductProfile> products;

    /**
     * Starts all three maps empty, so a new bean can be filled through the getters without null
     * checks.
     */
    public PartnerProfile() {
        this.meta = new HashMap<String, String>();
        this.products = new HashMap<String, ProductProfile>();
        this.access = new HashMap<String, Boolean>();
    }

    public Map<String, Boolean> getAccess() {
        return this.access;
    }

    public double getBalance() {
        return this.balance;
    }

    public Date getCreated() {
        return this.created;
    }

    public String getCurrency() {
        return this.currency;
    }

    public long getId() {
        return this.id;
    }

    public String getMasterEmail() {
        return this.masterEmail;
    }

    public String getMasterName() {
        return this.masterName;
    }

    public Map<String, String> getMeta() {
        return this.meta;
    }

    public String getName() {
        return this.name;
    }

    public Map<String, ProductProfile> getProducts() {
        return this.products;
    }

    public void setAccess(Map<String, Boolean> access) {
        this.access = access;
    }

    public void setBalance(double xiBalance) {
        this.balance = xiBalance;
    }

    public void setCreated(Date xiCreated) {
        this.created = xiCreated;
    }

    public void setCurrency(String xiCurrency) {
        this.currency = xiCurrency;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMasterEmail(String xiMasterEmail) {
        this.masterEmail = xiMasterEmail;
    }

    public void setMasterName(String xiMasterName) {
        this.masterName = xiMasterName;
    }

    public void setMeta(Map<String, String> xiMeta) {
        this.meta = xiMeta;
    }

    public void setName(String xiName) {
        this.name = xiName;
    }

    public void setProducts(Map<String, ProductProfile> xiProducts) {
        this.products = xiProducts;
    }

    /**
     * currency is left out of this output.
     */
    @Override
    public String toString() {
        return "PartnerProfile{id=" + this.id + ", name='" + this.name + '\'' + ", created=" + this.created + ", masterName='" + this.masterName + '\'' + ", masterEmail='" + this.masterEmail + '\'' + ", balance=" + this.balance + ", meta="
            + this.meta + ", products=" + this.products + ", access=" + this.access + '}';
    }

    /**
     * The argument is never read. The partner gets a random non-negative id, the current time as
     * created, a balance of 100.0 and three meta entries whose values repeat their keys. currency
     * stays null, and products and access stay empty.
     */
    public PartnerProfile(String xxx) {
        this.meta = new HashMap<String, String>();
        this.products = new HashMap<String, ProductProfile>();
        this.access = new HashMap<String, Boolean>();
        this.id = (long) (Math.random() * Long.MAX_VALUE);
        this.name = "Partner 1";
        this.created = new Date();
        this.masterName = "Master Of Partners";
        this.masterEmail = "master@company.example";
        this.balance = 100.0d;
        this.meta.put("address", "address");
        this.meta.put("vat", "vat");
        this.meta.put("country", "country");
    }

    /**
     * meta and access are first given new maps and then replaced by the caller's references, so
     * they can be null and are shared with the caller. products stays empty. currency stays null
     * because it is not a parameter.
     */
    public PartnerProfile(long id, String name, Date created, String masterName, String masterEmail, double balance, Map<String, String> meta, Map<String, Boolean> access) {
        this.meta = new HashMap<String, String>();
        this.products = new HashMap<String, ProductProfile>();
        this.access = new HashMap<String, Boolean>();
        this.id = id;
        this.name = name;
        this.created = created;
        this.masterName = masterName;
        this.masterEmail = masterEmail;
        this.balance = balance;
        this.meta = meta;
        this.access = access;
    }

    /**
     * prices starts as an empty map keyed by BillingPeriod. type is null until it is set.
     */
    public static class PlanProfile {
        private Map<BillingPeriod, Double> prices = new HashMap<BillingPeriod, Double>();
        private PlanProfileType type;

        public Map<BillingPeriod, Double> getPrices() {
            return this.prices;
        }

        public PlanProfileType getType() {
            return this.type;
        }

        public void setPrices(Map<BillingPeriod, Double> xiPrices) {
            this.prices = xiPrices;
        }

        public void setType(PlanProfileType xiType) {
            this.type = xiType;
        }

        public String toString() {
            return "PlanProfile{type=" + this.type + ", prices=" + this.prices + '}';
        }
    }

    /**
     * toString prints only the plans map, so it nests directly inside the outer profile's output.
     */
    public static class ProductProfile {
        private Map<String, PlanProfile> plans = new HashMap<String, PlanProfile>();

        public Map<String, PlanProfile> getPlans() {
            return this.plans;
        }

        public void setPlans(Map<String, PlanProfile> plans) {
            this.plans = plans;
        }

        @Override
        public String toString() {
            return this.plans.toString();
        }
    }

    public enum PlanProfileType {
        key,
        manual
    }
}
