/*
 * Wraps a Play Billing Purchase together with the ProductInfo of the offer it bought, and answers
 * the Product interface from both. Order id, time, token and JSON come from the Purchase; price,
 * currency, type, trial and expiry come from ProductInfo. That ProductInfo may be null when the
 * product was not listed, and each getter then falls back to a default. Instances are made through
 * create.
 */
package com.fenlerel.libs.msbase.billing;

import com.android.billingclient.api.Purchase;

import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;

import billing.Product;

/**
 * A verified Play purchase with the price and period of the product offer it bought.
 */
public class PurchaseFlavored implements Product
    {
    private final Purchase purchase;
    private final ProductInfo productInfo;
    private final boolean fromPurchaseFlow;
    private PurchaseRequestDetails requestDetails;
    private boolean activationPending;

    private PurchaseFlavored(Purchase purchase, ProductInfo productInfo, boolean fromPurchaseFlow)
        {
        this.purchase = purchase;
        this.productInfo = productInfo;
        this.fromPurchaseFlow = fromPurchaseFlow;
        }

    public static PurchaseFlavored create(Purchase purchase, ProductInfo productInfo, boolean fromPurchaseFlow)
        {
        return new PurchaseFlavored(purchase, productInfo, fromPurchaseFlow);
        }

    /** "inapp" or "subs"; null when the store did not list the product. */
    public String getProductType()
        {
        return productInfo != null ? productInfo.getProductType() : null;
        }

    public void setRequestDetails(PurchaseRequestDetails requestDetails)
        {
        this.requestDetails = requestDetails;
        }

    @Override
    public String getProductId()
        {
        // Without ProductInfo, falls back to the first product id that the purchase itself
        // carries.
        return productInfo != null ? productInfo.getProductId() : purchase.getProducts().get(0);
        }

    @Override
    public String getPriceCurrencyCode()
        {
        return productInfo != null ? productInfo.getCurrencyCode() : null;
        }

    @Override
    public long getPriceAmountMicros()
        {
        if (productInfo == null)
            return -1;
        // A positive offer price, which is the first phase's price, wins over the regular one; 0
        // means there is none. Example: an offer of 990000 against a regular 4990000 gives 990000.
        return productInfo.getOfferPriceMicros() > 0 ? productInfo.getOfferPriceMicros() : productInfo.getPriceMicros();
        }

    @Override
    public int getFreeTrialDays()
        {
        String trial = productInfo != null ? productInfo.getFreeTrialPeriod() : null;
        // Measures the period from the epoch, 1 Jan 1970 UTC, and divides by a day's milliseconds.
        // So "P1W" gives 7, and "P1M" gives 31, January's length.
        return trial == null ? 0 : (int) (addPeriod(0, trial) / 86400000L);
        }

    @Override
    public String getOrderId()
        {
        return purchase.getOrderId();
        }

    @Override
    public long getPurchaseTime()
        {
        return purchase.getPurchaseTime();
        }

    @Override
    public String getToken()
        {
        return purchase.getPurchaseToken();
        }

    @Override
    public String getOriginalJson()
        {
        return purchase.getOriginalJson();
        }

    @Override
    public boolean isOriginalPurchase()
        {
        return fromPurchaseFlow;
        }

    /** The end of the paid period; a one-time purchase never ends. */
    @Override
    public long getExpirationTime()
        {
        String period = productInfo != null ? productInfo.getBillingPeriod() : null;
        // Adds the billing period to the purchase time on the UTC calendar, so P1M from 31 Jan
        // lands on the last day of February. A malformed period makes Period.parse throw.
        return period == null ? Long.MAX_VALUE : addPeriod(getPurchaseTime(), period);
        }

    @Override
    public void setActivationPending(boolean pending)
        {
        activationPending = pending;
        }

    private static long addPeriod(long time, String isoPeriod)
        {
        // Calendar arithmetic in UTC: months and years follow real month lengths and clamp past a
        // month's end, rather than adding a fixed count of milliseconds.
        return Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).plus(Period.parse(isoPeriod)).toInstant().toEpochMilli();
        }
    }
