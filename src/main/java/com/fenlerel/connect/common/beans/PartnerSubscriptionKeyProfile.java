/*
 * Describes a subscription key: the key string, its activation time, limits and counts, a
 * reservation expiration, and PartnerSubInfo lists for activations and conversions. The counts are
 * boxed Integers kept apart from the lists, so activationsCount can differ from
 * activations.size(), and either can be null. toString prints the two list sizes, not their
 * contents. setReservationExpiration returns this so it can be chained.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PartnerSubscriptionKeyProfile {
    private Date activationDate;
    private List<PartnerSubInfo> activations;
    private Integer activationsCount;
    private Integer activationsMax;
    private List<PartnerSubInfo> conversions;
    private Integer conversionsCount;
    private String key;
    private long reservationExpiration;

    /**
     * Starts both lists empty and growable.
     */
    public PartnerSubscriptionKeyProfile() {
        this.conversions = new ArrayList<PartnerSubInfo>();
        this.activations = new ArrayList<PartnerSubInfo>();
    }

    public Date getActivationDate() {
        return this.activationDate;
    }

    public List<PartnerSubInfo> getActivations() {
        return this.activations;
    }

    public Integer getActivationsCount() {
        return this.activationsCount;
    }

    public Integer getActivationsMax() {
        return this.activationsMax;
    }

    public List<PartnerSubInfo> getConversions() {
        return this.conversions;
    }

    public Integer getConversionsCount() {
        return this.conversionsCount;
    }

    public String getKey() {
        return this.key;
    }

    public long getReservationExpiration() {
        return this.reservationExpiration;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public void setActivations(List<PartnerSubInfo> activations) {
        this.activations = activations;
    }

    public void setActivationsCount(Integer activationsCount) {
        this.activationsCount = activationsCount;
    }

    public void setActivationsMax(Integer activationsMax) {
        this.activationsMax = activationsMax;
    }

    public void setConversions(List<PartnerSubInfo> xiConversions) {
        this.conversions = xiConversions;
    }

    public void setConversionsCount(Integer conversionsCount) {
        this.conversionsCount = conversionsCount;
    }

    public void setKey(String xiKey) {
        this.key = xiKey;
    }

    public PartnerSubscriptionKeyProfile setReservationExpiration(long reservationExpiration) {
        this.reservationExpiration = reservationExpiration;
        return this;
    }

    public String toString() {
        // Reads each list once and prints its size, or null when that list was set to null. For
        // example, two conversions print "conversions=2".
        List<PartnerSubInfo> list = this.conversions;
        StringBuilder sb = new StringBuilder();
        sb.append("PartnerSubscriptionKeyProfile{");
        sb.append("activationDate=").append(this.activationDate);
        sb.append(", key='").append(this.key).append('\'');
        sb.append(", activationsMax=").append(this.activationsMax);
        sb.append(", activationsCount=").append(this.activationsCount);
        sb.append(", conversionsCount=").append(this.conversionsCount);
        sb.append(", reservationExpiration=").append(this.reservationExpiration);
        sb.append(", conversions=").append(list == null ? null : Integer.valueOf(list.size()));
        sb.append(", activations=");
        List<PartnerSubInfo> list2 = this.activations;
        sb.append(list2 != null ? Integer.valueOf(list2.size()) : null);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The argument is never read. Each list holds two empty PartnerSubInfo inside Arrays.asList,
     * which is fixed-size, so add or remove on these lists throws UnsupportedOperationException.
     * key, the counts and activationDate stay null, and reservationExpiration stays 0.
     */
    public PartnerSubscriptionKeyProfile(String xxx) {
        this.conversions = Arrays.asList(new PartnerSubInfo[]{new PartnerSubInfo(), new PartnerSubInfo()});
        this.activations = Arrays.asList(new PartnerSubInfo[]{new PartnerSubInfo(), new PartnerSubInfo()});
    }

    /**
     * activations stays a new empty list because there is no parameter for it. conversions is
     * replaced by the caller's reference, so it can be null and is shared.
     */
    public PartnerSubscriptionKeyProfile(String key, Integer activationsMax, Integer activationsCount, Integer conversionsCount, long reservationExpiration, Date activationDate, List<PartnerSubInfo> conversions) {
        this.conversions = new ArrayList<PartnerSubInfo>();
        this.activations = new ArrayList<PartnerSubInfo>();
        this.key = key;
        this.activationsMax = activationsMax;
        this.activationsCount = activationsCount;
        this.conversionsCount = conversionsCount;
        this.reservationExpiration = reservationExpiration;
        this.activationDate = activationDate;
        this.conversions = conversions;
    }
}
