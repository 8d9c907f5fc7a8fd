/*
 * Callbacks from a store client. Only the context, the loaded purchase list and the completed
 * purchase must be implemented; the pending, canceled and error cases do nothing by default.
 */
package billing;

import android.content.Context;

import java.util.List;

/**
 * Told when the owned purchases are loaded and when a purchase completes.
 */
public interface BillingListener
{
    Context getContext();

    void onPurchasesUpdated(List<? extends Product> purchases);

    void onPurchaseComplete(Product product);

    default void onPurchasePending()
    {
    }

    default void onPurchaseCanceled(String message)
    {
    }

    default void onPurchaseError()
    {
    }
}
