/*
 * Records the inputs of one launched purchase flow: the product and offer asked for, the purchase
 * being replaced, the proration mode and the flow's response code. All fields are final, so each
 * launch needs a new instance, which PurchaseFlavored.setRequestDetails attaches to the resulting
 * purchase.
 */
package com.fenlerel.libs.msbase.billing;

/**
 * What a purchase flow was launched for, kept for the purchase that ends it.
 */
public class PurchaseRequestDetails
    {
    private final String productId;
    private final String offerId;
    private final PurchaseFlavored oldPurchase;
    private final ProrationMode prorationMode;
    private final int responseCode;

    public PurchaseRequestDetails(String productId, String offerId, PurchaseFlavored oldPurchase,
                                  ProrationMode prorationMode, int responseCode)
        {
        this.productId = productId;
        this.offerId = offerId;
        this.oldPurchase = oldPurchase;
        this.prorationMode = prorationMode;
        this.responseCode = responseCode;
        }

    public String getProductId()
        {
        return productId;
        }
    }
