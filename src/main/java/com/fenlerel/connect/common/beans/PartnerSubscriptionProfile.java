package com.fenlerel.connect.common.beans;

/**
 * A subscription created by a partner.
 */
public class PartnerSubscriptionProfile {
}
