/*
 * Builds one ProductInfo per offer from Play Billing ProductDetails. A one-time product yields its
 * single price with no offer id, period or trial. A subscription yields one entry per offer,
 * holding the regular price and period, plus an optional discounted first price or an optional
 * free-trial period. findByOfferId then picks an entry by offer.
 */
package billing;

import com.android.billingclient.api.ProductDetails;
import com.fenlerel.libs.msbase.billing.ProductInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The offers of one store product: one entry for a one-time product, one per offer of a
 * subscription.
 */
public class ProductInfoSet extends ArrayList<ProductInfo>
{
    public static ProductInfoSet fromProductDetails(ProductDetails details)
    {
        ProductInfoSet result = new ProductInfoSet();
        ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
        // Both kinds are checked, so either kind of product works; a product with neither gives an
        // empty set.
        if (oneTime != null)
            result.add(new ProductInfo(details.getProductId(), details.getProductType(), null, null,
                    oneTime.getFormattedPrice(), oneTime.getPriceCurrencyCode(), oneTime.getPriceAmountMicros(), 0,
                    null, null));
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers != null)
            for (ProductDetails.SubscriptionOfferDetails offer : offers)
            {
                List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                // An offer with no phases has no price to report, so it is skipped.
                if (phases.isEmpty())
                    continue;
                // The last phase is the regular price; a first phase before it is the offer's,
                // and a free one is the trial.
                ProductDetails.PricingPhase base = phases.get(phases.size() - 1);
                ProductDetails.PricingPhase first = phases.get(0);
                long offerPrice = 0;
                String freeTrial = null;
                // With a single phase the offer is just the regular price: offerPrice stays 0 and
                // freeTrial stays null. Example: phases [0 for P1W, 4990000 for P1M] give
                // freeTrial P1W and offerPrice 0; phases [990000 for P1M, 4990000 for P1M] give
                // offerPrice 990000 and no trial.
                if (phases.size() > 1)
                {
                    if (first.getPriceAmountMicros() == 0)
                        freeTrial = first.getBillingPeriod();
                    else
                        offerPrice = first.getPriceAmountMicros();
                }
                result.add(new ProductInfo(details.getProductId(), details.getProductType(), offer.getOfferId(),
                        offer.getOfferTags(), base.getFormattedPrice(), base.getPriceCurrencyCode(),
                        base.getPriceAmountMicros(), offerPrice, base.getBillingPeriod(), freeTrial));
            }
        return result;
    }

    /**
     * Returns the first entry whose hasOffer accepts the id, or null when none does.
     */
    public ProductInfo findByOfferId(String offerId)
    {
        for (ProductInfo info : this)
            if (info.hasOffer(offerId))
                return info;
        return null;
    }
}
