package com.fenlerel.connect.common.beans;

/**
 * Id of an account as a partner knows it.
 */
public class PartnerAccountId {
}
