/*
 * Request bean carrying a product name plus lists of in-app ids, subscription keys, payment ids
 * and feature names. Every list starts empty, so a getter returns a non-null list until a setter
 * or constructor puts in whatever reference it is given.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.List;

public class ExtendedFeaturesRequest {
    private List<String> inApps = new ArrayList<String>();
    private List<String> subKeys = new ArrayList<>();
    private List<String> paymentIds = new ArrayList();
    private List<String> features = new ArrayList<>();
    private String product;

    public ExtendedFeaturesRequest() {
    }

    public List<String> getFeatures() {
        return features;
    }

    public List<String> getInApps() {
        return inApps;
    }

    public List<String> getPaymentIds() {
        return paymentIds;
    }

    public String getProduct() {
        return product;
    }

    public List<String> getSubKeys() {
        return subKeys;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public void setInApps(List<String> inApps) {
        this.inApps = inApps;
    }

    public void setPaymentIds(List<String> paymentIds) {
        this.paymentIds = paymentIds;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setSubKeys(List<String> subKeys) {
        this.subKeys = subKeys;
    }

    /**
     * The string argument is not read, so all four lists stay empty and product stays null, just
     * as with the no-argument constructor.
     */
    public ExtendedFeaturesRequest(String testValue) {
    }

    /**
     * Stores the given list references as they are, without copying; paymentIds and features keep
     * their empty initial lists.
     */
    public ExtendedFeaturesRequest(String product, List<String> inApps, List<String> subKeys) {
        this.product = product;
        this.inApps = inApps;
        this.subKeys = subKeys;
    }
}
