/*
 * Callback interface for billing changes: subscription toggled and purchases refreshed.
 */
package app.billing;

public interface BillingStateListener {

    void onSubscriptionChanged(boolean enabled);
    void onPurchasesUpdated();
}
