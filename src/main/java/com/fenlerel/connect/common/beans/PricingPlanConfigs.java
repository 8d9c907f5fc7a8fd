package com.fenlerel.connect.common.beans;

/**
 * The pricing plans that match a set of in-app products.
 */
public class PricingPlanConfigs {
}
