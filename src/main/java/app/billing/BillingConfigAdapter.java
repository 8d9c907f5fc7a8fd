/*
 * Adapts the app's PurchaseType catalog to the BillingConfig interface that a billing controller
 * reads. SKU lists and the current SKU come straight from PurchaseType. setPurchases reduces a
 * purchase list to one purchase kind and remembers which product decided it. PurchaseType must be
 * initialised with a Context, which the constructor does.
 */
package app.billing;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenlerel.ixbeto.monetization.PurchaseType;
import com.fenlerel.ixbeto.monetization.SkuType;

import java.util.List;

import billing.BillingConfig;
import billing.Product;

public class BillingConfigAdapter implements BillingConfig {
    private PurchaseType purchaseKind;
    private Product lastPurchase;

    public BillingConfigAdapter(@NonNull Context context) {
        PurchaseType.init(context);
    }

    @Override
    public Object getPurchaseType() {
        return purchaseKind;
    }

    @Override
    public void setPurchases(List<Product> products) {
        // Null or empty input leaves the kind at None, and lastPurchase keeps whatever an earlier
        // call stored.
        PurchaseType purchaseType = PurchaseType.None;
        if(products != null) {
            for (Product time : products) {
                purchaseType = PurchaseType.typeOf(time.getProductId());
                lastPurchase = time;
                if(PurchaseType.Unknown == purchaseType)
                    purchaseType = PurchaseType.Subscription;
                // The result is the first product that is not one-time, or the last product when
                // all of them are one-time; e.g. [oneTimeA, sub, oneTimeB] yields sub's kind and
                // sub as lastPurchase.
                if (SkuType.fromSku(time.getProductId()) != SkuType.OneTime)// stop at the first purchase that is not one-time
                    break;
            }
        }
        purchaseKind = purchaseType;
    }

    @Override
    public List<String> getOneTimeSkus() {
        return PurchaseType.getOneTimeSkus();
    }

    @Override
    public List<String> getSubscriptionSkus() {
        return PurchaseType.getSubscriptionSkus();
    }

    @Override
    public Product getLastPurchase() {
        return lastPurchase;
    }

    @Override
    public String getSku() {
        return PurchaseType.getSku();
    }
}
