/*
 * Holds what the store reports for one product offer: ids, type, offer id and tags, the display
 * price, currency, the prices in micros, and the billing and trial periods. The text and id fields
 * are final, while the two micro prices have setters so a caller can change them after
 * construction. PurchaseFlavored reads it to price a purchase, to prefer the offer price and to
 * work out expiry from the billing period.
 */
package com.fenlerel.libs.msbase.billing;

import java.util.List;

/**
 * The price of one product offer: its regular price, the price of its first phase when that
 * differs, its billing period and free trial.
 */
public class ProductInfo
    {
    private final String productId;
    private final String productType;
    private final String offerId;
    private final List<String> offerTags;
    private final String formattedPrice;
    private final String currencyCode;
    private final String billingPeriod;
    private final String freeTrialPeriod;
    /**
     * Micros are millionths of the currency unit, so 4.99 is 4990000; this field and
     * offerPriceMicros are the only mutable ones.
     */
    private long priceMicros;
    private long offerPriceMicros;

    public ProductInfo(String productId, String productType, String offerId, List<String> offerTags,
                       String formattedPrice, String currencyCode, long priceMicros, long offerPriceMicros,
                       String billingPeriod, String freeTrialPeriod)
        {
        this.productId = productId;
        this.productType = productType;
        this.offerId = offerId;
        this.offerTags = offerTags;
        this.formattedPrice = formattedPrice;
        this.currencyCode = currencyCode;
        this.priceMicros = priceMicros;
        this.offerPriceMicros = offerPriceMicros;
        this.billingPeriod = billingPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
        }

    public String getProductId()
        {
        return productId;
        }

    public String getProductType()
        {
        return productType;
        }

    public boolean hasOffer(String id)
        {
        // Matches either the offer's own id or one of its tags, so a caller can ask by tag. The id
        // must not be null, because equals is called on it, while a null offerTags just means no
        // tags. Example: offerId "base", tags ["intro"], so hasOffer("intro") is true.
        return id.equals(offerId) || (offerTags != null && offerTags.contains(id));
        }

    public String getFormattedPrice()
        {
        return formattedPrice;
        }

    public String getCurrencyCode()
        {
        return currencyCode;
        }

    public long getPriceMicros()
        {
        return priceMicros;
        }

    public void setPriceMicros(long priceMicros)
        {
        this.priceMicros = priceMicros;
        }

    /** 0 when the offer has no first phase priced apart from the regular one. */
    public long getOfferPriceMicros()
        {
        return offerPriceMicros;
        }

    public void setOfferPriceMicros(long offerPriceMicros)
        {
        this.offerPriceMicros = offerPriceMicros;
        }

    /** An ISO 8601 period such as "P1M"; null for a one-time product. */
    public String getBillingPeriod()
        {
        return billingPeriod;
        }

    public String getFreeTrialPeriod()
        {
        return freeTrialPeriod;
        }
    }
