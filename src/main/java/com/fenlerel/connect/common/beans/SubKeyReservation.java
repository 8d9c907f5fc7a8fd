package com.fenlerel.connect.common.beans;

/**
 * A subscription key reserved for an account.
 */
public class SubKeyReservation {
}
