/*
 * Declares three plan tiers in order: free, pro, premium.
 */
package com.fenlerel.msconnect;

public enum PlanTier {
    free(0),
    pro(1),
    premium(2);

    PlanTier(int value) {}
}
