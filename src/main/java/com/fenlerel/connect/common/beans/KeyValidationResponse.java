/*
 * Result of validating a license key. The full constructor fills the status, license level,
 * product edition and a name-to-value feature map. The status-only constructor leaves the level
 * and edition null, while features stays an empty map.
 */
package com.fenlerel.connect.common.beans;

import java.util.HashMap;
import java.util.Map;

public class KeyValidationResponse {
    private Map<String, String> features = new HashMap<String, String>();

    private String licenseLevel;

    private String productEdition;

    private Status status;

    public KeyValidationResponse() {
    }

    public KeyValidationResponse(Status status) {
        this.status = status;
    }

    public KeyValidationResponse(Status status, String licenseLevel, Map<String, String> features, String productEdition) {
        this.status = status;
        this.licenseLevel = licenseLevel;
        // Replaces the empty initial map with the given reference, so passing null leaves features
        // null.
        this.features = features;
        this.productEdition = productEdition;
    }

    public Map<String, String> getFeatures() {
        return features;
    }

    public String getLicenseLevel() {
        return licenseLevel;
    }

    public String getProductEdition() {
        return productEdition;
    }

    public Status getStatus() {
        return status;
    }

    public void setFeatures(Map<String, String> features) {
        this.features = features;
    }

    public void setLicenseLevel(String licenseLevel) {
        this.licenseLevel = licenseLevel;
    }

    public void setProductEdition(String productEdition) {
        this.productEdition = productEdition;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
    /**
     * Four outcomes declared in this order, so ordinal() runs from 0 for invalid to 3 for
     * available.
     */
    public static enum Status {
        invalid,
        noMatchingFeatures,
        exhausted,
        available
    }
}
