/*
 * Read view of one store purchase and its product's pricing. The price is in micros, that is
 * millionths of the currency unit, and setActivationPending is the only mutator.
 */
package billing;

/**
 * A verified store purchase with the price and period of its product.
 */
public interface Product
{
    String getProductId();

    String getPriceCurrencyCode();

    long getPriceAmountMicros();

    int getFreeTrialDays();

    String getOrderId();

    long getPurchaseTime();

    String getToken();

    String getOriginalJson();

    /** True for a purchase made in this session's purchase flow, false for one the store listed. */
    boolean isOriginalPurchase();

    long getExpirationTime();

    void setActivationPending(boolean pending);
}
