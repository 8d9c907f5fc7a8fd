/*
 * Maps integer subscription replacement codes to named modes, with NONE (-1) for a purchase that
 * replaces nothing. BillingFlavored converts the config's code with fromCode and sends getCode
 * back in the update parameters.
 */
package com.fenlerel.libs.msbase.billing;

import androidx.annotation.NonNull;

public enum ProrationMode
    {
    /**
     * Used for purchases launched without an old subscription.
     */
    NONE(-1),
    UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY(0),
    IMMEDIATE_WITH_TIME_PRORATION(1),
    IMMEDIATE_AND_CHARGE_PRORATED_PRICE(2),
    IMMEDIATE_WITHOUT_PRORATION(3),
    DEFERRED(4),
    IMMEDIATE_AND_CHARGE_FULL_PRICE(5);

    private final int code;

    ProrationMode(int code)
        {
        this.code = code;
        }

    /**
     * Returns the {@link ProrationMode} for a given code.
     */
    public static ProrationMode fromCode(int code)
        {
        switch (code)
            {
            case -1:
                return NONE;
            case 0:
                return UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY;
            case 1:
                return IMMEDIATE_WITH_TIME_PRORATION;
            case 2:
                return IMMEDIATE_AND_CHARGE_PRORATED_PRICE;
            case 3:
                return IMMEDIATE_WITHOUT_PRORATION;
            case 4:
                return DEFERRED;
            case 5:
                return IMMEDIATE_AND_CHARGE_FULL_PRICE;
            default:
                // Codes outside -1..5 throw, so a config that returns another value stops
                // launchPurchaseFlow.
                throw new IllegalArgumentException("An unknown intCode for proration mode: " + code);
            }
        }

    public int getCode()
        {
        return code;
        }

    /**
     * Returns the name of the enum value as per {@link Enum#name()}.
     *
     * @return the name of the enum value.
     */
    @NonNull
    @Override
    public String toString()
        {
        // Each constant's code has a case, so the default branch is only reachable by a code no
        // constant uses.
        switch (code)
            {
            case -1:
                return "NONE";
            case 0:
                return "UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY";
            case 1:
                return "IMMEDIATE_WITH_TIME_PRORATION";
            case 2:
                return "IMMEDIATE_AND_CHARGE_PRORATED_PRICE";
            case 3:
                return "IMMEDIATE_WITHOUT_PRORATION";
            case 4:
                return "DEFERRED";
            case 5:
                return "IMMEDIATE_AND_CHARGE_FULL_PRICE";
            default:
                throw new IllegalArgumentException("An unhandled intCode int toString: " + code);
            }
        }
    }
