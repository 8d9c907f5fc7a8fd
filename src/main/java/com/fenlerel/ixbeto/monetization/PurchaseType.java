/*
 * Classifies a product ID as a subscription, a one-time purchase, none or unknown by looking it up
 * in two static lists. init must run before typeOf or the is-checks, because the lists are null
 * until then. init fills the lists first from AppConfig values, then from SearchManager defaults
 * not already present. It also keeps the app's own SKU from SearchManager for getSku. The lists
 * are shared static state and are handed out directly by their getters.
 */
package com.fenlerel.ixbeto.monetization;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dictionary.config.SearchManager;
import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumeration that specifies the active purchase types and their SKU IDs
 */
public enum PurchaseType {
    None,
    OneTime,
    Subscription,
    Unknown;

    /**
     * Filled by init, configured IDs first, and null before init runs.
     */
    private static @NonNull List<String> subscriptionSkus;
    private static @NonNull List<String> oneTimeSkus;
    private static @NonNull List<String> allSkus; // subscriptionSkus + oneTimeSkus
    /**
     * App SKU read from SearchManager in init; null until then.
     */
    private static @Nullable String sku;

    /**
     * Empty or null input gives None. Subscription is checked before one-time, so an ID present in
     * both lists is Subscription, and an ID in neither is Unknown.
     */
    public static PurchaseType typeOf(String sku) {
        return (TextUtils.isEmpty(sku) ? PurchaseType.None
                : PurchaseType.isSubscriptionSku(sku) ? PurchaseType.Subscription
                : PurchaseType.isOneTimeSku(sku) ? PurchaseType.OneTime
                : PurchaseType.Unknown);
    }

    public static @Nullable String getSku() {
        return sku;
    }

    /**
     * Returns the live list itself, so a caller that changes it changes what typeOf and
     * isOneTimeSku see.
     */
    public static List<String> getOneTimeSkus() {
        return oneTimeSkus;
    }

    public static List<String> getSubscriptionSkus() {
        return subscriptionSkus;
    }

    /**
     * Each call builds fresh lists, so calling init again does not pile up entries. Configured IDs
     * are added before defaults, which fixes the list order.
     */
    public static void init(@NonNull Context context) {
        sku = SearchManager.getInstance(context).getAppSku();

        subscriptionSkus = new ArrayList<>();
        oneTimeSkus = new ArrayList<>();

        addConfiguredSkus(context);
        addDefaultSkus(context);

        allSkus = new ArrayList<>(subscriptionSkus);
        allSkus.addAll(oneTimeSkus);
    }

    /**
     * Adds each non-empty AppConfig value with no duplicate check, so two slots holding the same
     * ID add it twice. The subscription getters take the Context, and the one-time getters take
     * none.
     */
    private static void addConfiguredSkus(@NonNull Context context) {
        if (!TextUtils.isEmpty(AppConfig.getWeeklyPrice(context))) {
            subscriptionSkus.add(AppConfig.getWeeklyPrice(context));
        }
        if (!TextUtils.isEmpty(AppConfig.getMonthlyPrice(context))) {
            subscriptionSkus.add(AppConfig.getMonthlyPrice(context));
        }
        if (!TextUtils.isEmpty(AppConfig.getYearlyPrice(context))) {
            subscriptionSkus.add(AppConfig.getYearlyPrice(context));
        }
        if (!TextUtils.isEmpty(AppConfig.getYearlyPromoPrice(context))) {
            subscriptionSkus.add(AppConfig.getYearlyPromoPrice(context));
        }

        if (!TextUtils.isEmpty(AppConfig.getOneTimePrice())) {
            oneTimeSkus.add(AppConfig.getOneTimePrice());
        }
        if (!TextUtils.isEmpty(AppConfig.getOneTimePromoPrice())) {
            oneTimeSkus.add(AppConfig.getOneTimePromoPrice());
        }
    }

    /**
     * Each non-empty default is added only when its list does not already hold it, so a default
     * equal to a configured ID or to an earlier default appears once. Example: if the configured
     * yearly ID equals the default yearly subscription ID, the list keeps only the configured
     * entry.
     */
    private static void addDefaultSkus(@NonNull Context context) {
        var manager = SearchManager.getInstance(context);
        if (!TextUtils.isEmpty(manager.getDefaultWeeklySku()) && !subscriptionSkus.contains(manager.getDefaultWeeklySku())) {
            subscriptionSkus.add(manager.getDefaultWeeklySku());
        }

        if (!TextUtils.isEmpty(manager.getDefaultYearlySubscriptionSku()) && !subscriptionSkus.contains(manager.getDefaultYearlySubscriptionSku())) {
            subscriptionSkus.add(manager.getDefaultYearlySubscriptionSku());
        }

        if (!TextUtils.isEmpty(manager.getDefaultMonthlySku()) && !subscriptionSkus.contains(manager.getDefaultMonthlySku())) {
            subscriptionSkus.add(manager.getDefaultMonthlySku());
        }

        if (!TextUtils.isEmpty(manager.getDefaultYearlySku()) && !subscriptionSkus.contains(manager.getDefaultYearlySku())) {
            subscriptionSkus.add(manager.getDefaultYearlySku());
        }

        if (!TextUtils.isEmpty(manager.getDefaultQuarterlySku()) && !subscriptionSkus.contains(manager.getDefaultQuarterlySku())) {
            subscriptionSkus.add(manager.getDefaultQuarterlySku());
        }

        if (!TextUtils.isEmpty(manager.getDefaultQuarterlyPromoSku()) && !subscriptionSkus.contains(manager.getDefaultQuarterlyPromoSku())) {
            subscriptionSkus.add(manager.getDefaultQuarterlyPromoSku());
        }

        if (!TextUtils.isEmpty(manager.getAlternateYearlySku()) && !subscriptionSkus.contains(manager.getAlternateYearlySku())) {
            subscriptionSkus.add(manager.getAlternateYearlySku());
        }

        if (!TextUtils.isEmpty(manager.getAlternateYearlyPromoSku()) && !subscriptionSkus.contains(manager.getAlternateYearlyPromoSku())) {
            subscriptionSkus.add(manager.getAlternateYearlyPromoSku());
        }

        if (!TextUtils.isEmpty(manager.getExtraYearlySku()) && !subscriptionSkus.contains(manager.getExtraYearlySku())) {
            subscriptionSkus.add(manager.getExtraYearlySku());
        }

        if (!TextUtils.isEmpty(manager.getSecondaryYearlySku()) && !subscriptionSkus.contains(manager.getSecondaryYearlySku())) {
            subscriptionSkus.add(manager.getSecondaryYearlySku());
        }

        if (!TextUtils.isEmpty(manager.getSecondaryYearlyPromoSku()) && !subscriptionSkus.contains(manager.getSecondaryYearlyPromoSku())) {
            subscriptionSkus.add(manager.getSecondaryYearlyPromoSku());
        }

        if (!TextUtils.isEmpty(manager.getDefaultMonthlyPromoSku()) && !subscriptionSkus.contains(manager.getDefaultMonthlyPromoSku())) {
            subscriptionSkus.add(manager.getDefaultMonthlyPromoSku());
        }

        if (!TextUtils.isEmpty(manager.getDefaultYearlyPromoSku()) && !subscriptionSkus.contains(manager.getDefaultYearlyPromoSku())) {
            subscriptionSkus.add(manager.getDefaultYearlyPromoSku());
        }

        if (!TextUtils.isEmpty(manager.getAlternateSubscriptionSku()) && !subscriptionSkus.contains(manager.getAlternateSubscriptionSku())) {
            subscriptionSkus.add(manager.getAlternateSubscriptionSku());
        }

        // One-time defaults are checked against oneTimeSkus only, so an ID that is also a
        // subscription can land in both lists, where typeOf favours Subscription.
        if (!TextUtils.isEmpty(manager.getDefaultOneTimeSku()) && !oneTimeSkus.contains(manager.getDefaultOneTimeSku())) {
            oneTimeSkus.add(manager.getDefaultOneTimeSku());
        }

        if (!TextUtils.isEmpty(manager.getAlternateOneTimePromoSku()) && !oneTimeSkus.contains(manager.getAlternateOneTimePromoSku())) {
            oneTimeSkus.add(manager.getAlternateOneTimePromoSku());
        }

        if (!TextUtils.isEmpty(manager.getDefaultOneTimePromoSku(context)) && !oneTimeSkus.contains(manager.getDefaultOneTimePromoSku(context))) {
            oneTimeSkus.add(manager.getDefaultOneTimePromoSku(context));
        }
    }

    /**
     * List.contains compares with equals. null matches nothing, since only non-empty IDs are ever
     * added.
     */
    public static boolean isOneTimeSku(String sku) {
        return getOneTimeSkus().contains(sku);
    }

    public static boolean isSubscriptionSku(String sku) {
        return getSubscriptionSkus().contains(sku);
    }
}
