/*
 * Models an account's billing state as three string-keyed maps: device records, premium
 * subscriptions and product subscriptions, with a nested bean type for each kind of entry. Each
 * subscription holds a validity window and a set of device ids. The accountId constructor fills
 * all three maps so that every subscription's device set is a copy of the device map's keys at
 * build time. The getters return the maps themselves and the setters replace them whole, so
 * callers share the same maps and can change them.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.ResultBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@Example("")
public class AccountBillingInfo {
    /**
     * premiums and products are mapped to the device's ids
     */
    private Map<String,PremiumSubscription> premiums=new HashMap<>();

    public AccountBillingInfo() {
    }

    /**
     * Declares no members of its own, so it behaves exactly like its parent builder type.
     */
    public static class BlockableBuider extends ResultBuilder.AbstractResultBuilder{

    };

    @Example("token")
    public static class Device {

        private String token;
        private String name;
        private DeviceType type;


        public Device() {
        }

        /**
         * Only the token comes from the caller. The name gets fixed placeholder text and the type
         * is set to mobile, so callers that need real values must use the three-argument
         * constructor or the setters.
         */
        public Device(String token) {
            this.token = token;
            this.name = "User friendly name of the device";
            this.type = DeviceType.mobile;
        }

        public Device(String token, String name, DeviceType type) {
            this.token = token;
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getToken() {
            return token;
        }

        public DeviceType getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setType(DeviceType type) {
            this.type = type;
        }
    }

    @Example("")
    public static class PremiumSubscription {
        /**
         * Starts empty so that a bean built with the no-argument constructor returns a set here.
         * setDevices can still swap in any set, null included.
         */
        private Set<String> devices=new HashSet<>();

        private Date validFrom;
        private Date validTo;

        public PremiumSubscription() {
        }

        public PremiumSubscription( String pricingPlan) {

            this.validFrom = new Date((System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
            this.validTo = new Date((System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)));

            devices.add("msc://" + UUID.randomUUID().toString());
            devices.add("msc://" + UUID.randomUUID().toString());
            devices.add("msc://" + UUID.randomUUID().toString());
        }

        public Set<String> getDevices() {
            return devices;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setDevices(Set<String> devices) {
            this.devices = devices;
        }

        public void setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }
    }


    @Example("")
    public static class ProductSubscription {
        private String pricingPlan;
        private Set<String> devices=new HashSet<>();

        private Date validFrom;
        private Date validTo;

        public ProductSubscription() {
        }

        /**
         * Works like the PremiumSubscription constructor but also stores the plan and seeds two
         * random ids. It uses the same window, so an object built on day D is valid from D−30 to
         * D+30.
         */
        public ProductSubscription(String pricingPlan) {
            this.pricingPlan = pricingPlan;

            this.validFrom = new Date((System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
            this.validTo = new Date((System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)));
            devices.add("msc://" + UUID.randomUUID().toString());
            devices.add("msc://" + UUID.randomUUID().toString());
        }

        public Set<String> getDevices() {
            return devices;
        }

        public String getPricingPlan() {
            return pricingPlan;
        }

        public Date getValidFrom() {
            return validFrom;
        }

        public Date getValidTo() {
            return validTo;
        }

        public void setDevices(Set<String> devices) {
            this.devices = devices;
        }

        public void setPricingPlan(String pricingPlan) {
            this.pricingPlan = pricingPlan;
        }

        public void setValidFrom(Date validFrom) {
            this.validFrom = validFrom;
        }

        public void setValidTo(Date validTo) {
            this.validTo = validTo;
        }
    }
    /**
     * products are mapped to the device's ids
     */
    private Map<String,ProductSubscription> products=new HashMap<>();
    /**
     * Keyed by the same generated id that each Device carries as its token.
     */
    private Map<String,Device> devices=new HashMap<>();

    public Map<String, Device> getDevices() {
        return devices;
    }

    public Map<String, PremiumSubscription> getPremiums() {
        return premiums;
    }

    public Map<String, ProductSubscription> getProducts() {
        return products;
    }

    public void setDevices(Map<String, Device> devices) {
        this.devices = devices;
    }

    public void setPremiums(Map<String, PremiumSubscription> premiums) {
        this.premiums = premiums;
    }

    public void setProducts(Map<String, ProductSubscription> products) {
        this.products = products;
    }

    @Override
    public String toString(){
        // Reports only the three map sizes rather than their contents. After the accountId
        // constructor this gives "AccountBillingInfo{premiums=1, products=1, devices=3}".
        return "AccountBillingInfo{" +
                "premiums=" + premiums.size() +
                ", products=" + products.size() +
                ", devices=" + devices.size() +
                '}';
    }
    /**
     * Builds a sample account with three devices, one premium entry, and one product entry on the
     * "business" plan. Each entry is linked to all three devices.
     */
    public AccountBillingInfo(String accountId) {

        // The devices must be created first, because both subscription steps below copy
        // devices.keySet(). If they ran in another order, the subscription device sets would be
        // empty.
        for(int n=0;n<3;n++) {
            final String id = "msc://" + UUID.randomUUID().toString();
            // The generated id serves as both the map key and the device token, so keys and tokens
            // stay equal.
            this.devices.put(id,new Device(id));
        }


        for(String premium :new String[]{"FILECOMMANDER_PREMIUM"}){
            this.premiums.put(premium,new PremiumSubscription(premium));
            // Clearing removes the three random ids that the PremiumSubscription constructor
            // seeded, so the set ends with exactly the three device-map keys.
            this.premiums.get(premium).getDevices().clear();
            this.premiums.get(premium).getDevices().addAll(devices.keySet());
        }

        this.products.put("OFFICESUITE_NOW",new AccountBillingInfo.ProductSubscription("business"));
        // Removes the two ids that the ProductSubscription constructor seeded.
        this.products.get("OFFICESUITE_NOW").getDevices().clear();
        this.products.get("OFFICESUITE_NOW").getDevices().clear();
        // addAll copies the current keys into the product's own HashSet, so devices added to the
        // map later do not appear here.
        this.products.get("OFFICESUITE_NOW").getDevices().addAll(this.devices.keySet());
    }
}
