/*
 * Stand-in for the Play Store side of Play Billing 5.1.0, which this host does not have: a
 * BillingClient built like the library's. It connects at once, lists every requested
 * product at a price (a subscription's period comes from its id; the one-time promo product is
 * at the discount the app's settings offer), owns no purchases, and ends every
 * purchase flow as cancelled by the user, so the app stays unpaid. Only a test's own call to
 * addOwnedPurchase gives it an owned purchase, which the app still has to verify.
 * Answers come on the main looper. The requested ids are read through the library's obfuscated
 * accessors of 5.1.0.
 */
package playstore;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import config.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class PlayStoreBillingClient extends BillingClient
    {
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final List<String> ownedTypes = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private PlayStoreBillingClient(PurchasesUpdatedListener purchasesListener)
        {
        this.purchasesListener = purchasesListener;
        }

    public static Builder newClientBuilder(Context context)
        {
        // The context is ignored here, while Play Billing's newBuilder keeps it to bind to the
        // Play Store service.
        return new Builder();
        }

    public static class Builder
        {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases()
            {
            // Does nothing in this stub, while Play Billing's build throws
            // IllegalArgumentException unless pending purchases were enabled.
            return this;
            }

        public Builder setListener(PurchasesUpdatedListener listener)
            {
            this.listener = listener;
            return this;
            }

        public BillingClient build()
            {
            // Builds even when no listener was set, while Play Billing's build throws
            // IllegalArgumentException for a missing listener.
            return new PlayStoreBillingClient(listener);
            }
        }

    /** For tests: the store lists this purchase of a product of the type ("inapp" or "subs"). */
    public static void addOwnedPurchase(String productType, Purchase purchase)
        {
        ownedTypes.add(productType);
        ownedPurchases.add(purchase);
        }

    public static void clearOwnedPurchases()
        {
        ownedTypes.clear();
        ownedPurchases.clear();
        }

    private static BillingResult result(int code)
        {
        return BillingResult.newBuilder().setResponseCode(code).build();
        }

    @Override
    public void startConnection(BillingClientStateListener listener)
        {
        // Ready at once, while Play Billing reports isReady false until its service connection is
        // bound.
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

    @Override
    public void endConnection()
        {
        ready = false;
        }

    @Override
    public boolean isReady()
        {
        return ready;
        }

    @Override
    public int getConnectionState()
        {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        }

    @Override
    public BillingResult isFeatureSupported(String feature)
        {
        // Every feature is reported unsupported, whatever the device's Play Store offers.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
        {
        List<ProductDetails> details = new ArrayList<>();
        try
            {
            Constructor<ProductDetails> create = ProductDetails.class.getDeclaredConstructor(String.class);
            create.setAccessible(true);
            for (Object requested : params.zza())
                {
                QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) requested;
                details.add(create.newInstance(catalogueEntry(product.zza(), product.zzb()).toString()));
                }
            }
        catch (ReflectiveOperationException | JSONException e)
            {
            throw new IllegalStateException(e);
            }
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
        }

    /**
     * One-time products cost 4.99, the one-time promo product (the app's SkuType.OneTimePromo) that less
     * the personal promo's discount of its settings; subscriptions by the period their id names.
     */
    private static JSONObject catalogueEntry(String productId, String type) throws JSONException
        {
        String lower = productId.toLowerCase();
        String period = lower.contains("week") ? "P1W" : lower.contains("quarter") ? "P3M"
                : lower.contains("year") || lower.contains("annual") ? "P1Y" : "P1M";
        long micros = !ProductType.SUBS.equals(type) ? 4990000 : period.equals("P1W") ? 1990000
                : period.equals("P3M") ? 9990000 : period.equals("P1Y") ? 29990000 : 4990000;
        if (com.fenlerel.ixbeto.monetization.SkuType.fromSku(productId) == com.fenlerel.ixbeto.monetization.SkuType.OneTimePromo) // at the personal promo's discount, in whole cents
            micros = micros * (100 - Integer.parseInt(AppConfig.getPersonalDiscount())) / 1000000 * 10000;
        JSONObject price = new JSONObject()
                .put("priceAmountMicros", micros)
                .put("priceCurrencyCode", "USD")
                .put("formattedPrice", String.format(java.util.Locale.US, "$%.2f", micros / 1e6));
        JSONObject entry = new JSONObject()
                .put("productId", productId)
                .put("type", type)
                .put("title", productId)
                .put("name", productId)
                .put("description", productId);
        if (ProductType.SUBS.equals(type))
            {
            price.put("billingPeriod", period).put("recurrenceMode", 1).put("billingCycleCount", 0);
            entry.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject()
                    .put("offerIdToken", productId + ":base")
                    .put("basePlanId", "base")
                    .put("offerTags", new JSONArray())
                    .put("pricingPhases", new JSONArray().put(price))));
            }
        else
            entry.put("oneTimePurchaseOfferDetails", price);
        return entry;
        }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
        {
        queryPurchasesAsync(params.zza(), listener);
        }

    @Override
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener)
        {
        List<Purchase> owned = new ArrayList<>();
        for (int i = 0; i < ownedPurchases.size(); i++)
            if (ownedTypes.get(i).equals(productType))
                owned.add(ownedPurchases.get(i));
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
        }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
        {
        handler.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
        }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener)
        {
        handler.post(() -> listener.onInAppMessageResponse(
                new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)));
        return result(BillingResponseCode.OK);
        }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
        {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
        }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
        {
        // Consuming always fails with ITEM_NOT_OWNED, even for a purchase added through
        // addOwnedPurchase, which stays listed, while Play Billing consumes an owned one-time
        // product.
        handler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
        }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener)
        {
        handler.post(() -> listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED)));
        }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener)
        {
        // History is always empty here, even with owned purchases added, while Play Billing
        // returns the user's past purchases.
        handler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>()));
        }

    @Override
    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener)
        {
        handler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>()));
        }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
        {
        // SkuDetails queries fail with FEATURE_NOT_SUPPORTED and a null list, while Play Billing 5
        // still answers them.
        handler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null));
        }
    }
