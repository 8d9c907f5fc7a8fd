/*
 * Store client contract whose abstract methods take a product id and an optional offer id. The
 * default methods are short forms that pass a null offer id or forward to another member. Premium
 * and readiness checks are derived only from getPurchases and getSubscription, so an
 * implementation needs to keep those two current after connect.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * A store client: connects, loads prices and owned purchases, launches purchases. The app reads it
 * through the short forms below.
 */
public interface BillingController
{
    boolean isAlternativeBilling();

    void connect(Context context, BillingListener listener);

    void purchase(Activity activity, BillingListener listener, String productId, String offerId, boolean createOffer);

    String getFormattedPrice(String productId, String offerId);

    long getPriceMicros(String productId, String offerId);

    String getBillingPeriod(String productId, String offerId);

    String getFreeTrialPeriod(String productId, String offerId);

    String getCurrencyCode(String productId, String offerId);

    boolean isConnected();

    boolean isConnecting();

    void release();

    Product getSubscription();

    List<? extends Product> getPurchases();

    BillingConfig getConfig();

    /** The context each listener gives is the one used; nothing is kept from this one. */
    default void setContext(Context context)
    {
    }

    /**
     * Connects with no listener, so nothing is told when purchases load; callers that need the
     * result use showStore or connect directly.
     */
    default void initialize(Context context)
    {
        connect(context, null);
    }

    /**
     * Only connects, with the activity as context; the code here opens no screen of its own, and
     * the listener hears about the loaded purchases.
     */
    default void showStore(Activity activity, BillingListener listener)
    {
        connect(activity, listener);
    }

    /**
     * Always passes a null offer id and createOffer false.
     */
    default void launchPurchase(Activity activity, BillingListener listener, String sku)
    {
        purchase(activity, listener, sku, null, false);
    }

    default long getPriceMicros(String sku)
    {
        return getPriceMicros(sku, null);
    }

    default String getCurrencyCode(String sku)
    {
        return getCurrencyCode(sku, null);
    }

    default String getFormattedPrice(String sku)
    {
        return getFormattedPrice(sku, null);
    }

    /**
     * Gives the same result as getFormattedPrice(sku).
     */
    default String getPriceString(String sku)
    {
        return getFormattedPrice(sku, null);
    }

    /** The billing period of a subscription, such as "P1M". */
    default String getProductName(String sku)
    {
        return getBillingPeriod(sku, null);
    }

    default BillingConfig getBillingConfig()
    {
        return getConfig();
    }

    /** The Play Billing client ends its own purchase screen, so no activity result is for this. */
    default boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    default boolean isSubscribed()
    {
        return getSubscription() != null;
    }

    /** Owns a verified purchase. */
    default boolean isReady()
    {
        // A null list counts the same as an empty one. getPurchases is called twice, so it should
        // return the same list both times.
        return getPurchases() != null && !getPurchases().isEmpty();
    }

    default boolean isPremiumUser()
    {
        return isReady();
    }

    default boolean canPurchase()
    {
        return isConnected();
    }

    /**
     * Prefers the subscription, then falls back to the first owned purchase, and returns null when
     * there is neither. For example, no subscription and purchases [A, B] give A.
     */
    default Product getActivePurchase()
    {
        Product result = getSubscription();
        // The isReady check guards get(0) against a null or empty list.
        if (result == null && isReady())
            result = getPurchases().get(0);
        return result;
    }
}
