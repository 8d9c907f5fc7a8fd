/*
 * manual is the only origin defined here.
 */
package com.fenlerel.connect.common.beans;

/**
 * How a subscription was created.
 */
public enum SubscriptionOrigin {
    manual
}
