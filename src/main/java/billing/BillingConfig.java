/*
 * Store settings that an app supplies to a billing client. The default methods map the client's
 * names onto the abstract accessors, so an implementation only fills in those accessors. The
 * purchase list flows in through updatePurchases and is handed straight to setPurchases.
 */
package billing;

import com.fenlerel.libs.msbase.billing.ProrationMode;
import com.fenlerel.libs.msbase.billing.PurchaseFlavored;

import java.util.List;

/**
 * The products a store client offers, the key its purchases are signed with, and where the owned
 * purchases go.
 */
public interface BillingConfig
{
    Object getPurchaseType();

    void setPurchases(List<Product> products);

    List<String> getOneTimeSkus();

    List<String> getSubscriptionSkus();

    Product getLastPurchase();

    /** The app's key, which is the public key its purchases are signed with. */
    String getSku();

    default List<String> getInAppProductIds()
    {
        return getOneTimeSkus();
    }

    default List<String> getSubscriptionIds()
    {
        return getSubscriptionSkus();
    }

    default void updatePurchases(List<Product> purchases)
    {
        setPurchases(purchases);
    }

    default String getPublicKey()
    {
        return getSku();
    }

    /**
     * False unless an implementation overrides it.
     */
    default boolean arePurchasesIgnored()
    {
        return false;
    }

    /**
     * Asks for no proration on every change of plan unless overridden; the default ignores the old
     * purchase, product and offer.
     */
    default int getProrationMode(PurchaseFlavored oldPurchase, String productId, String offerId)
    {
        return ProrationMode.NONE.getCode();
    }
}
