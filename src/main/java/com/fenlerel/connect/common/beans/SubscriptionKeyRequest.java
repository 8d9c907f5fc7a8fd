/*
 * Request carrying a subscription key and a set of feature names, built by the static make from a
 * variable list of names, by the two-argument constructor from an existing set, or as a sample by
 * the String constructor.
 */
package com.fenlerel.connect.common.beans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SubscriptionKeyRequest {

    private String subscriptionKey;

    private Set<String> features = new HashSet<>();

    public SubscriptionKeyRequest() {
    }

    /**
     * Copies the names into a new HashSet, so duplicates collapse and order is lost: make("k",
     * "a", "a") gives features {a}, and no names gives an empty set.
     */
    public static SubscriptionKeyRequest make(String subscriptionKey, String... features) {
        return new SubscriptionKeyRequest( subscriptionKey,  new HashSet<String>(Arrays.asList(features)));
    }

    public Set<String> getFeatures() {
        return features;
    }

    public String getSubscriptionKey() {
        return subscriptionKey;
    }

    public void setFeatures(Set<String> features) {
        this.features = features;
    }

    public void setSubscriptionKey(String subscriptionKey) {
        this.subscriptionKey = subscriptionKey;
    }

    /**
     * The label argument is not stored; the key is a fresh random UUID and the features are f1 and
     * f2.
     */
    public SubscriptionKeyRequest(String label) {
        subscriptionKey = UUID.randomUUID().toString();
        features = new HashSet<>(Arrays.asList(new String[] {"f1", "f2"}));
    }

    /**
     * Keeps the caller's set itself, not a copy, so later changes to that set show up in this
     * request.
     */
    public SubscriptionKeyRequest(String subscriptionKey, Set<String> features) {
        this.subscriptionKey = subscriptionKey;
        this.features = features;
    }
}
