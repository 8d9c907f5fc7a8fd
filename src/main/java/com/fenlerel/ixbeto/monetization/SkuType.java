/*
 * Maps product IDs to plan kinds and back. loadSkus copies configured IDs from AppConfig and
 * default IDs from SearchManager into static fields. fromSku compares a given ID against that
 * snapshot, configured IDs first, and returns null for empty or unmatched input. getSkuFor works
 * the other way, reading configuration fresh to pick the ID for a plan kind. fromSku therefore
 * depends on loadSkus having run, while getSkuFor does not.
 */
package com.fenlerel.ixbeto.monetization;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.dictionary.config.SearchManager;
import config.AppConfig;

public enum SkuType {
    SubWeekly,
    SubMonthly,
    SubMonthlyPromo,
    SubQuarterly,
    SubQuarterlyPromo,
    SubYearly,
    SubYearlyPromo,
    OneTime,
    OneTimePromo;

    /**
     * Snapshot of AppConfig IDs made by loadSkus and read by matchConfigSku. Each stays null until
     * loadSkus runs, and a null field never matches.
     */
    private static String configWeeklySku;
    private static String configMonthlySku;
    private static String configYearlySku;
    private static String configYearlyPromoSku;
    private static String configOneTimeSku;
    private static String configOneTimePromoSku;

    /**
     * Snapshot of SearchManager defaults for matchDefaultSku, filled by loadSkus.
     */
    private static String defaultWeeklySku;
    private static String defaultMonthlySku;
    private static String defaultYearlySku;
    private static String defaultMonthlyPromoSku;
    private static String defaultQuarterlySku;
    private static String defaultQuarterlyPromoSku;

    /**
     * Further yearly IDs; several of them map to the same plan kind in matchDefaultSku.
     */
    private static String alternateYearlySku;
    private static String secondaryYearlySku;
    private static String defaultYearlySubscriptionSku;
    private static String extraYearlySku;
    private static String alternateYearlyPromoSku;
    private static String defaultYearlyPromoSku;
    private static String secondaryYearlyPromoSku;

    /**
     * One-time defaults; the promo one is read with a Context.
     */
    private static String defaultOneTimeSku;
    private static String alternateOneTimePromoSku;
    private static String defaultOneTimePromoSku;

    /**
     * Calling again replaces every field, picking up configuration changes since the last call;
     * fromSku sees nothing new until then.
     */
    public static void loadSkus(@NonNull Context context) {
        configWeeklySku = AppConfig.getWeeklyPrice(context);
        configMonthlySku = AppConfig.getMonthlyPrice(context);
        configYearlySku = AppConfig.getYearlyPrice(context);
        configYearlyPromoSku = AppConfig.getYearlyPromoPrice(context);
        configOneTimeSku = AppConfig.getOneTimePrice();
        configOneTimePromoSku = AppConfig.getOneTimePromoPrice();

        var manager = SearchManager.getInstance(context);
        defaultWeeklySku = manager.getDefaultWeeklySku();
        defaultMonthlySku = manager.getDefaultMonthlySku();
        defaultYearlySku = manager.getDefaultYearlySku();
        defaultMonthlyPromoSku = manager.getDefaultMonthlyPromoSku();
        defaultQuarterlySku = manager.getDefaultQuarterlySku();
        defaultQuarterlyPromoSku = manager.getDefaultQuarterlyPromoSku();
        alternateYearlySku = manager.getAlternateYearlySku();
        secondaryYearlySku = manager.getSecondaryYearlySku();
        defaultYearlySubscriptionSku = manager.getDefaultYearlySubscriptionSku();
        extraYearlySku = manager.getExtraYearlySku();
        alternateYearlyPromoSku = manager.getAlternateYearlyPromoSku();
        defaultYearlyPromoSku = manager.getDefaultYearlyPromoSku();
        secondaryYearlyPromoSku= manager.getSecondaryYearlyPromoSku();
        defaultOneTimeSku = manager.getDefaultOneTimeSku();
        alternateOneTimePromoSku = manager.getAlternateOneTimePromoSku();
        defaultOneTimePromoSku = manager.getDefaultOneTimePromoSku(context);
    }

    /**
     * Runs two passes, configured IDs first and SearchManager defaults second, so when a
     * configured ID and a default are the same string the configured mapping wins. Empty, null or
     * unmatched input returns null, as does any ID before loadSkus has run.
     */
    public static SkuType fromSku(String sku) {
        SkuType type = null;

        if (!TextUtils.isEmpty(sku)) {
            type = matchConfigSku(sku);
            if (type == null) {
                type = matchDefaultSku(sku);
            }
        }

        return type;
    }

    /**
     * Unlike fromSku, this reads configuration on every call. A non-empty configured ID wins over
     * the SearchManager default. A null skuType (no plan chosen yet) gives null, which buys nothing.
     */
    public static String getSkuFor(@NonNull Context context, SkuType skuType) {
        String sku;
        if (skuType == null)
            return null;

        var manager = SearchManager.getInstance(context);

        switch (skuType) {
            // Uses the configured value if it is non-empty, and otherwise the SearchManager
            // default.
            case SubWeekly : {
                if (!TextUtils.isEmpty(AppConfig.getWeeklyPrice(context))) {
                    sku = AppConfig.getWeeklyPrice(context);
                } else {
                    sku = manager.getDefaultWeeklySku();
                }
                break;
            }

            // The quarterly kinds have no AppConfig counterpart and always come from
            // SearchManager.
            case SubQuarterly : {
                sku = manager.getDefaultQuarterlySku();
                break;
            }

            case SubQuarterlyPromo : {
                sku = manager.getDefaultQuarterlyPromoSku();
                break;
            }

            case SubMonthly : {
                if (!TextUtils.isEmpty(AppConfig.getMonthlyPrice(context))) {
                    sku = AppConfig.getMonthlyPrice(context);
                } else {
                    sku =  manager.getDefaultMonthlyPromoSku();
                }
                break;
            }

            case SubYearly : {
                if (!TextUtils.isEmpty(AppConfig.getYearlyPrice(context))) {
                    sku = AppConfig.getYearlyPrice(context);
                } else {
                    sku = manager.getDefaultYearlySubscriptionSku();
                }
                break;
            }

            // Reads the configured ID once and falls back only if it is empty or null.
            case SubYearlyPromo : {
                sku = AppConfig.getYearlyPromoPrice(context);
                if (TextUtils.isEmpty(sku)) {
                    sku = manager.getDefaultYearlyPromoSku();
                }
                break;
            }

            case OneTime : {
                if (!TextUtils.isEmpty(AppConfig.getOneTimePrice())) {
                    sku = AppConfig.getOneTimePrice();
                } else {
                    sku = manager.getDefaultOneTimeSku();
                }
                break;
            }

            case OneTimePromo: {
                sku = AppConfig.getOneTimePromoPrice();
                if (TextUtils.isEmpty(sku)) {
                    sku = manager.getDefaultOneTimePromoSku(context);
                }
                break;
            }

            // Reached by SubMonthlyPromo, the only constant without a case, so that kind gets
            // null.
            default: sku = null;
        }

        return sku;
    }

    /**
     * The first equal field in this order wins: with the same ID configured in two slots, the
     * earlier kind is returned.
     */
    private static SkuType matchConfigSku(String sku) {
        if (sku.equals(configWeeklySku)) {
            return SubWeekly;
        } else if (sku.equals(configMonthlySku)) {
            return SubMonthly;
        } else if (sku.equals(configYearlySku)) {
            return SubYearly;
        } else if (sku.equals(configYearlyPromoSku)) {
            return SubYearlyPromo;
        } else if (sku.equals(configOneTimeSku)) {
            return OneTime;
        } else if (sku.equals(configOneTimePromoSku)) {
            return OneTimePromo;
        } else {
            return null;
        }
    }

    /**
     * Order decides ties as in matchConfigSku. Several default IDs can map to one kind, such as
     * four yearly IDs all giving SubYearly.
     */
    private static SkuType matchDefaultSku(String sku) {
        if (sku.equals(defaultWeeklySku)) {
            return SubWeekly;
        } else if (sku.equals(defaultMonthlySku)) {
            return SubMonthly;
        } else if (sku.equals(defaultYearlySku) || sku.equals(defaultMonthlyPromoSku)) {
            return SubMonthlyPromo;
        } else if (sku.equals(defaultQuarterlySku)) {
            return SubQuarterly;
        } else if (sku.equals(defaultQuarterlyPromoSku)) {
            return SubQuarterlyPromo;
        } else if (sku.equals(alternateYearlySku) || sku.equals(secondaryYearlySku) || sku.equals(defaultYearlySubscriptionSku) || sku.equals(extraYearlySku)) {
            return SubYearly;
        } else if (sku.equals(alternateYearlyPromoSku) || sku.equals(defaultYearlyPromoSku) || sku.equals(secondaryYearlyPromoSku)) {
            return SubYearlyPromo;
        } else if (sku.equals(defaultOneTimeSku)) {
            return OneTime;
        } else if (sku.equals(alternateOneTimePromoSku) || sku.equals(defaultOneTimePromoSku)) {
            return OneTimePromo;
        } else {
            return null;
        }
    }
}
