package com.fenlerel.connect.common.beans;

/**
 * Id of a partner's reseller.
 */
public class PartnerResellerId {
}
