/*
 * Wraps a Play Billing client to connect, load product details and owned purchases, launch
 * purchases, and report results to BillingListener callbacks. connect builds a client and starts a
 * connection. A successful setup starts a chain of async steps, each begun from the previous
 * step's callback: in-app product details, then subscription details, then in-app purchases, then
 * subscription purchases. deliverPurchases then hands the collected list to the waiting listeners
 * on the main thread. The detail caches filled along the way feed the price getters and the
 * purchase flow, and mutable fields (purchases, listeners, queryType, productType,
 * pendingPurchaseRequest) carry progress between callbacks, so the steps must run in this order
 * for each connection.
 */
package com.fenlerel.libs.msbase.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenlerel.libs.msbase.R;

import playstore.PlayStoreBillingClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import billing.BillingListener;
import billing.ProductInfoSet;
import billing.Product;
import billing.SignatureVerifier;

public class BillingFlavored implements billing.BillingController, BillingClientStateListener, PurchasesUpdatedListener, PurchasesResponseListener, ProductDetailsResponseListener
    {
    /**
     * Sent in place of an empty offer id when a purchase is launched, and turned back into null
     * when processPurchases reads the purchase back.
     */
    private static final String NON_EMPTY_OFFER_TAG = "non_empty_tag";
    private BillingClient billingClient;
    /**
     * connect treats connecting without connected as a connection already in progress.
     */
    private boolean connecting;
    /**
     * Set true only in deliverPurchases, once purchases have been handed to the listeners.
     */
    private boolean connected;
    /**
     * Listeners waiting for the next purchase delivery; the list is cleared after each delivery.
     */
    private ArrayList<BillingListener> listeners;
    /**
     * Null until a setup succeeds, then a fresh list that processPurchases appends to for both
     * query results and completed purchase flows.
     */
    private List<Product> purchases;
    /**
     * Type of the purchase query in flight, INAPP first and then subs; onQueryPurchasesResponse
     * uses it to decide whether to chain the subscription query or to deliver.
     */
    private String productType;
    /**
     * Type of the product details query in flight; onProductDetailsResponse checks it so
     * subscription details are queried only once per chain.
     */
    private String queryType;
    /**
     * Keyed by product id; filled together with productDetailsById in cacheProductDetails, so both
     * maps hold the same ids.
     */
    private HashMap<String, ProductInfoSet> productInfoById;
    private HashMap<String, ProductDetails> productDetailsById;
    private billing.BillingConfig productConfig;
    /**
     * Last launched purchase flow, attached to the matching purchase when onPurchasesUpdated
     * brings it back.
     */
    private PurchaseRequestDetails pendingPurchaseRequest;
    /**
     * Listener for the purchase flow in progress; it is dropped after a completion or an error,
     * but kept on cancel or pending.
     */
    private BillingListener pendingListener;
    /**
     * Used to move setup handling onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts startConnection calls for the current connect; onSetupFinished retries only while it
     * is below 3.
     */
    private int retryCount = 0;
    /**
     * Once set, deliverPurchases notifies listeners even with an empty list instead of showing the
     * in-app message again.
     */
    private boolean noPurchasesFound = false;

    public BillingFlavored()
        {
        purchases = null;
        resetState();
        }

    public void setProductConfig(billing.BillingConfig config)
        {
        productConfig = config;
        }

    @Override
    public boolean isAlternativeBilling()
        {
        return false;
        }

    @Override
    public void connect(Context context, BillingListener listener)
        {
        setContext(context);
        if (listeners == null)
            listeners = new ArrayList<>();

        // A connection is already under way, so the listener is only queued and will be served by
        // the same delivery.
        if (isConnecting() && !isConnected())
            {
            if (listener != null)
                listeners.add(listener);
            }
        else
            {
            // Otherwise the connection starts over: the retry counter and listeners are reset and
            // any existing client is replaced.
            retryCount = 0;
            this.setConnecting(true);
            this.setConnected(false);

            listeners.clear();
            if (listener != null)
                listeners.add(listener);

            if (billingClient != null)
                {
                // The old client is closed before a new one is built so its connection is not left
                // open beside the new one.
                billingClient.endConnection();
                }

            // The new client reports purchase flow results back to this object through
            // onPurchasesUpdated.
            billingClient = PlayStoreBillingClient.newClientBuilder(context)
                    .enablePendingPurchases()
                    .setListener(BillingFlavored.this)
                    .build();

            retryConnection();
            }
        }

    @Override
    public void purchase(Activity activity, BillingListener listener,
                  String productId, String offerId, boolean createOffer)
        {
        // Kept until onPurchasesUpdated reports the outcome; a second purchase call before then
        // replaces it.
        pendingListener = listener;
        // Passing no old purchase means no subscription replacement parameters are set and the
        // proration mode stays NONE.
        launchPurchaseFlow(activity, productId, offerId, createOffer, null);
        }

    @Override
    public @Nullable String getFormattedPrice(String productId, String offerId)
        {
        String result = null;

        // findProductInfo falls back to the product's first entry when the offer id is null or
        // unmatched.
        ProductInfo productInfo = findProductInfo(productId, offerId);

        if (productInfo != null)
            result = productInfo.getFormattedPrice();
        return result;
        }

    @Override
    public long getPriceMicros(String productId, String offerId)
        {
        // Stays -1 when the product has not been cached yet.
        long result = -1;
        ProductInfo productInfo = findProductInfo(productId, offerId);

        if (productInfo != null)
            result = productInfo.getPriceMicros();
        return result;
        }

    @Override
    public @Nullable String getBillingPeriod(String productId, String offerId)
        {
        @Nullable String result = null;

        ProductInfo productInfo = findProductInfo(productId, offerId);

        if (productInfo != null)
            result = productInfo.getBillingPeriod();
        return result;
        }

    @Override
    public @Nullable String getFreeTrialPeriod(String productId, String offerId)
        {
        @Nullable String result = null;

        ProductInfo productInfo = findProductInfo(productId, offerId);

        if (productInfo != null)
            result = productInfo.getFreeTrialPeriod();
        return result;
        }

    public ProductInfoSet getProductInfoSet(String productId)
        {
        ProductInfoSet result = null;

        // productInfoById is still null before the first successful details response.
        if (productInfoById != null && productInfoById.containsKey(productId))
            result = productInfoById.get(productId);
        return result;
        }

    @Override
    public String getCurrencyCode(String productId, String offerId)
        {
        String result = null;
        ProductInfo productInfo = findProductInfo(productId, offerId);

        if (productInfo != null)
            result = productInfo.getCurrencyCode();
        return result;

        }

    @Override
    public boolean isConnected()
        {
        return connected;
        }

    @Override
    public boolean isConnecting()
        {
        return connecting;
        }

    @Override
    public void release()
        {
        if (billingClient != null)
            billingClient.endConnection();

        // Only the connection flags are cleared; caches, purchases and the client reference stay
        // as they are.
        resetState();
        }

    @Override
    public Product getSubscription()
        {
        if (getPurchases() != null)
            {
            for (Product purchase: getPurchases())
                {
                // The cast holds because processPurchases is the only path that adds purchases,
                // and it only adds PurchaseFlavored objects; the first subs purchase wins.
                if ("subs".equals(((PurchaseFlavored) purchase).getProductType()))
                    return purchase;
                }
            }
        return null;
        }

    @Override
    public List<? extends Product> getPurchases()
        {
        return purchases;
        }

    @Override
    public billing.BillingConfig getConfig()
        {
        return productConfig;
        }

    //region Private methods
    private void setProductType(String productType)
        {
        if (this.productType != productType)
            this.productType = productType;
        }

    private void resetState()
        {
        setConnecting(false);
        setConnected(false);
        }

    private void launchPurchaseFlow(Activity activity, String productId,
                                    String offerId, boolean createOffer, PurchaseFlavored oldPurchase)
        {
        // Does nothing until product details have been cached, and nothing when the product id is
        // not among them.
        if (productDetailsById != null)
            {
            List<ProductDetailsParams> productDetailsParamsList =
                    buildProductDetailsParams(productId, offerId);

            if (productDetailsParamsList != null)
                {
                // The offer id and the price travel in the account and profile identifier fields,
                // so processPurchases can read them back from the returned purchase.
                if (TextUtils.isEmpty(offerId))
                    offerId = NON_EMPTY_OFFER_TAG;
                BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                        .setIsOfferPersonalized(createOffer)
                        .setObfuscatedAccountId(offerId)
                        .setObfuscatedProfileId(Long.toString(getPrice(productId, offerId)))
                        .setProductDetailsParamsList(productDetailsParamsList);

                // Plain purchases keep NONE; for a replacement, the config picks a code, and
                // fromCode throws on any value outside -1..5.
                ProrationMode prorationMode = ProrationMode.NONE;
                if (oldPurchase != null)
                    {
                    prorationMode = ProrationMode.fromCode(getConfig().getProrationMode(oldPurchase, productId, offerId));
                    BillingFlowParams.SubscriptionUpdateParams subUpdateParams =
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchase.getToken())
                            .setReplaceProrationMode(prorationMode.getCode())
                            .build();

                    billingFlowParamsBuilder.setSubscriptionUpdateParams(subUpdateParams);
                    }
                BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
                int response = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                // Recorded even when the launch response is not OK; processPurchases attaches it
                // to a returned purchase with the same product id.
                pendingPurchaseRequest = new PurchaseRequestDetails(productId, offerId, oldPurchase,
                        prorationMode, response);
                }
            }
        }

    private List<ProductDetailsParams> buildProductDetailsParams(String productId, String offerId)
        {
        ProductDetailsParams productDetailsParams;
        List<ProductDetailsParams> productDetailsParamsList = null;

        // Callers check that productDetailsById is non-null before calling this.
        ProductDetails productDetails = productDetailsById.get(productId);

        if (productDetails != null)
            {
            // Subscriptions need an offer token, so selectOffer picks one by tag; in-app products
            // are sent without one.
            if ("subs".equals(productDetails.getProductType()))
                {
                ProductDetails.SubscriptionOfferDetails offerDetails = selectOffer(productDetails, offerId);
                productDetailsParams = ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerDetails.getOfferToken())
                        .build();
                }
            else
                {
                productDetailsParams = ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();
                }
            // A list to hold product details params
            productDetailsParamsList = Collections.singletonList(productDetailsParams);
            }
        return productDetailsParamsList;
        }

    @Nullable
    private Context getContext()
        {
        // Uses the first listener that has a context; returns null when no listener is registered
        // or none has a context.
        Context result = null;

        if (listeners != null)
            {
            for (int i = 0; i < listeners.size(); i++)
                {
                BillingListener listener = listeners.get(i);
                if (listener != null && listener.getContext() != null)
                    {
                    result = listener.getContext();
                    break;
                    }
                }
            }

        return result;
        }

    private String getProductType()
        {
        return productType;
        }

    private void setPurchases(List<Product> purchases)
        {
        this.purchases = purchases;
        }

    private void setConnected(boolean connected)
        {
        this.connected = connected;
        }

    private void setConnecting(boolean connecting)
        {
        this.connecting = connecting;
        }

    private void retryConnection()
        {
        // Traced: connect resets the counter to 0, and the first call makes it 1. Two
        // SERVICE_DISCONNECTED results raise it to 2 and then 3, and a third one stops the
        // retries, for three connection attempts in total.
        retryCount++;
        billingClient.startConnection(this);
        }

    private ProductInfo findProductInfo(String productId, String offerId)
        {
        ProductInfo result = null;
        ProductInfoSet productInfoSet = getProductInfoSet(productId);
        if (productInfoSet != null)
            {
            // A null offer id skips the lookup and goes straight to the first entry.
            if (offerId != null)
                result = productInfoSet.findByOfferId(offerId);
            if (result == null)
                result = productInfoSet.get(0); // using first product as default one
            }
        return result;
        }

    private long getPrice(String productId, String offerId)
        {
        ProductInfo productInfo = findProductInfo(productId, offerId);
        // The offer price wins when positive, otherwise the base price is used; for example, an
        // offer price of 0 with a base price of 4990000 gives 4990000. productInfo is non-null
        // here because cacheProductDetails stores both maps for each id.
        long result = productInfo.getOfferPriceMicros();
        if (result <= 0)
            result = productInfo.getPriceMicros();
        return result;
        }

    private QueryProductDetailsParams buildQueryParams(List<String> productIdList, String productType)
        {
        // One query entry per id, all of the same product type.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIdList)
            {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build());
            }

        return QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        }

    private ProductDetails.SubscriptionOfferDetails selectOffer(ProductDetails productDetails, String offerId)
        {
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails =
                productDetails.getSubscriptionOfferDetails();
        ProductDetails.SubscriptionOfferDetails result = null;

        // The offer id is matched against offer tags, not offer ids, and the first offer carrying
        // the tag is taken.
        if (offerId != null)
            {
            for (int i = 0; i < subscriptionOfferDetails.size(); i++)
                {
                List<String> tags = subscriptionOfferDetails.get(i).getOfferTags();
                if (tags != null && tags.contains(offerId))
                    {
                    result = subscriptionOfferDetails.get(i);
                    break;
                    }
                }
            }
        if (result == null && subscriptionOfferDetails.size() > 0)
            result = subscriptionOfferDetails.get(0); // We take the first one if no offer carries the tag
        return result;
        }
    //endregion

    //region Google billing callbacks
    @Override
    public void onBillingServiceDisconnected()
        {
        setConnecting(false);
        setConnected(false);
        }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
        {
        // Handling is posted to the main thread so the state changes, the Toast and the query
        // chain start from there.
        mainHandler.post(() -> onSetupFinished(billingResult));
        }

    private void onSetupFinished(BillingResult billingResult)
        {
        switch (billingResult.getResponseCode())
            {
            case BillingResponseCode.OK:
                // A fresh non-null list is needed so that deliverPurchases can deliver and
                // addPurchase appends to it, before the details chain begins.
                retryCount = 0;
                setPurchases(new ArrayList<>());
                queryProductDetails();
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                if (retryCount < 3 && billingClient != null) // retry at most 3 times
                    retryConnection();
                else
                    resetState();
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                // Only a message is shown here; no query chain starts.
                if (getContext() != null)
                    {
                    Toast.makeText(getContext(),
                            R.string.billing_unavailable,
                            Toast.LENGTH_LONG).show();
                    }
                break;
            case BillingResponseCode.SERVICE_TIMEOUT:
                Log.w("BillingFlavored", "onBillingSetupFinished - SERVICE_TIMEOUT");
                break;
            }
        }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases)
        {
        switch (billingResult.getResponseCode())
            {
            case BillingResponseCode.OK:
                // true marks these as results of a purchase flow, so pending request details can
                // be attached to them.
                ArrayList<Product> iabRes = processPurchases(purchases, true);

                if (iabRes.size() > 0)
                    {
                    // The config receives the whole accumulated list, not only the new purchases.
                    productConfig.updatePurchases(this.purchases);

                    if (pendingListener != null)
                        {
                        for (Product purchase : iabRes)
                            pendingListener.onPurchaseComplete(purchase);
                        pendingListener = null;
                        }
                    }
                else
                    {
                    // When no valid purchase came back and the first one is pending, the listener
                    // is told and kept, so a later update can complete it.
                    if (purchases.size() > 0 && purchases.get(0).getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PENDING)
                        {
                        if (pendingListener != null)
                            pendingListener.onPurchasePending();
                        }
                    }
                break;
            case BillingResponseCode.USER_CANCELED:
                // The listener is kept after a cancel.
                if (pendingListener != null)
                    pendingListener.onPurchaseCanceled(billingResult.getDebugMessage());
                break;
            case BillingResponseCode.ERROR:
                if (pendingListener != null)
                    {
                    pendingListener.onPurchaseError();
                    pendingListener = null;
                    }
                break;
            }
        }

    @Override
    public void onQueryPurchasesResponse(@NonNull final BillingResult billingResult, @NonNull final List<com.android.billingclient.api.Purchase> purchases)
        {
        // A failed query still continues the chain, so delivery happens anyway.
        if (billingResult.getResponseCode() == BillingResponseCode.OK)
            processPurchases(purchases, false);

        // The in-app response arrives first and switches the chain to subscriptions; the subs
        // response then delivers, with both result sets accumulated in purchases.
        if ("inapp".equals(getProductType()))
            {
            setProductType("subs");
            QueryPurchasesParams subsPaymentsParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchasesAsync(subsPaymentsParams, this);
            }
        else
            {
            deliverPurchases();
            }
        }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList)
        {
        if (billingResult.getResponseCode() == BillingResponseCode.OK)
            {
            // Example: in-app ids [a, b] and subs [s] first query a and b as INAPP; that response
            // sets queryType to subs and queries s; the subs response then falls through to
            // queryPurchases.
            cacheProductDetails(productDetailsList);
            List<String> subsList = productConfig.getSubscriptionIds();
            if (!"subs".equals(queryType) && subsList != null && !subsList.isEmpty())
                {
                queryType = "subs";
                QueryProductDetailsParams queryParams = buildQueryParams(subsList, BillingClient.ProductType.SUBS);
                billingClient.queryProductDetailsAsync(queryParams, this);
                }
            else
                {
                queryPurchases();
                }
            }
        else
            deliverPurchases();
        }

    private void queryPurchases()
        {
        // Nothing happens when the client is not ready, so the chain stops here.
        if (billingClient.isReady())
            {
            setProductType(BillingClient.ProductType.INAPP);
            QueryPurchasesParams inApPaymentParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(inApPaymentParams, this);
            }
        }

    private void queryProductDetails()
        {
        if (billingClient.isReady())
            {
            List<String> productsList = null;
            // In-app ids take precedence; subscriptions are then queried as a second step from
            // onProductDetailsResponse.
            if (productConfig.getInAppProductIds() != null && !productConfig.getInAppProductIds().isEmpty())
                {
                productsList = productConfig.getInAppProductIds();
                queryType = BillingClient.ProductType.INAPP;
                }
            else
                if (productConfig.getSubscriptionIds() != null && !productConfig.getSubscriptionIds().isEmpty())
                    {
                    productsList = productConfig.getSubscriptionIds();
                    queryType = BillingClient.ProductType.SUBS;
                    }

            if (productsList != null)
                {
                QueryProductDetailsParams queryParams = buildQueryParams(productsList, queryType);
                billingClient.queryProductDetailsAsync(queryParams, this);
                }
            else
                {
                // With no ids configured, the response handler is called directly with an empty
                // list, as if a query had returned nothing.
                onProductDetailsResponse(new BillingResult(), new ArrayList<>());
                }
           }
        }

    private void cacheProductDetails(@NonNull List<ProductDetails> productDetailsList)
        {
        if (productInfoById == null)
            productInfoById = new HashMap<>();

        if (productDetailsById == null)
            productDetailsById = new HashMap<>();

        // Null entries and entries without an id are skipped; a repeated id replaces the earlier
        // entries.
        for (ProductDetails productDetails : productDetailsList)
            if (productDetails != null && productDetails.getProductId() != null)
                {
                productInfoById.put(productDetails.getProductId(),
                        ProductInfoSet.fromProductDetails(productDetails));
                productDetailsById.put(productDetails.getProductId(), productDetails);
                }
        }

    private void addPurchase(Product purchase)
        {
        if (purchase != null)
            {
            if(getPurchases() == null)
                setPurchases(new ArrayList<>());
            // Appends to the shared list that getPurchases returns and the config receives.
            final List<Product> tempPurchases = this.purchases;
            tempPurchases.add(purchase);
            }
        }

    @NonNull
    private ArrayList<Product> processPurchases(List<com.android.billingclient.api.Purchase> purchasesIn,
                boolean lastPurchasesQuery)
        {
        // Each valid purchase is acknowledged and expanded into one entry per product id. New
        // entries are both appended to purchases and returned, so the caller can tell what this
        // call added.
        ArrayList<Product> iabRes = new ArrayList<>();
        if (purchasesIn != null)
            {
            for (int i = 0; i < purchasesIn.size(); i++)
                {
                com.android.billingclient.api.Purchase gPur = purchasesIn.get(i);
                if (isValidPurchase(gPur))
                    {
                    acknowledgePurchase(gPur);
                    List<String> productsIds = gPur.getProducts();
                    for (int j = 0; j < productsIds.size(); j++)
                        {
                        String productId = productsIds.get(j);
                        String offerId = null;
                        long price = -1;
                        AccountIdentifiers acctIds = gPur.getAccountIdentifiers();
                        if (acctIds != null)
                            {
                            offerId = acctIds.getObfuscatedAccountId();
                            // The sentinel marks an empty offer id, so it maps back to null here.
                            if (NON_EMPTY_OFFER_TAG.equals(offerId))
                                offerId = null;
                            String priceStr = acctIds.getObfuscatedProfileId();
                            if (!TextUtils.isEmpty(priceStr))
                                {
                                try
                                    {
                                    // An unparsable price leaves price at -1, so the cache is not
                                    // updated.
                                    price = Long.parseLong(priceStr);
                                    }
                                catch (NumberFormatException e)
                                    {
                                    e.printStackTrace();
                                    }
                                }
                            }
                        ProductInfo productInfo = findProductInfo(productId, offerId);
                        // The price carried in the purchase is written back into the shared cache,
                        // so later price getters return it. Example: a cached offer price of
                        // 990000 and a carried price of 1990000 set the offer price to 1990000;
                        // without an offer price, the base price is replaced.
                        if (productInfo != null && price > 0)
                            {
                            if (productInfo.getOfferPriceMicros() > 0)
                                productInfo.setOfferPriceMicros(price);
                            else
                                productInfo.setPriceMicros(price);
                            }

                        PurchaseFlavored purchase = PurchaseFlavored.create(gPur, productInfo, lastPurchasesQuery);
                        // Only flow results get the request details, matched by product id alone.
                        if (lastPurchasesQuery && pendingPurchaseRequest != null &&
                                pendingPurchaseRequest.getProductId().equals(productId))
                            {
                            purchase.setRequestDetails(pendingPurchaseRequest);
                            }
                        addPurchase(purchase);
                        iabRes.add(purchase);
                        }
                    }
                }
            }
        return iabRes;
        }

    private void deliverPurchases()
        {
        // The config is updated before listeners are notified, even when nothing is delivered yet.
        productConfig.updatePurchases(this.purchases);

        // Delivers when purchases were found, or on the call after an empty result has already
        // gone through the in-app message path.
        if (purchases != null && (!purchases.isEmpty() || noPurchasesFound))
            {
            Handler mainHandler = new Handler(Looper.getMainLooper()); // run in ui-thread

            mainHandler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    // connected becomes true only here, on the main thread.
                    setConnected(true);

                    if (listeners != null)
                        {
                        for (BillingListener listener : listeners)
                            listener.onPurchasesUpdated(purchases);
                        // Clearing means the listeners from each connect get exactly one delivery.
                        listeners.clear();
                        }
                    }
                });
            }
        else
            {
            noPurchasesFound = true;
            showInAppMessage();
            }
        }

    private void showInAppMessage()
        {
        // In-app messages need an Activity; without one, the purchases are delivered directly.
        if (getContext() instanceof Activity)
            {
            Activity context = (Activity) getContext();
            InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                    .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                    .build();

            billingClient.showInAppMessages(context, inAppMessageParams, new InAppMessageResponseListener()
                {
                @Override
                public void onInAppMessageResponse(@NonNull InAppMessageResult inAppMessageResult)
                    {
                    // NO_ACTION_NEEDED delivers, which now passes because noPurchasesFound is set.
                    // SUBSCRIPTION_STATUS_UPDATED resets the flags and reconnects from scratch
                    // without a listener, and connect clears the listener list. Any other code
                    // does nothing.
                    if (inAppMessageResult.getResponseCode() ==
                            InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)
                        deliverPurchases();
                    else
                        if (inAppMessageResult.getResponseCode()
                                == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED)
                            {
                            resetState();
                            connect(getContext(), null);
                            }
                    }
                });
            }
        else
            {
            deliverPurchases();
            }
        }

    private boolean isValidPurchase(com.android.billingclient.api.Purchase purchase)
        {
        boolean res = false;
        // When the config ignores purchases, every purchase counts as invalid and none are
        // recorded.
        if (!productConfig.arePurchasesIgnored())
            {
            // Only PURCHASED purchases count, and their JSON must verify against the config's
            // public key with the given signature.
            if (purchase != null && purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
                {
                String encodedPublicKey = productConfig.getPublicKey();
                String purchaseData = purchase.getOriginalJson();
                String dataSignature = purchase.getSignature();
                res = SignatureVerifier.verify(encodedPublicKey,
                        purchaseData, dataSignature);
                }
            }
        return res;
        }

    private void acknowledgePurchase(Purchase purchase)
        {
        // Purchases already acknowledged are not sent again.
        if (! purchase.isAcknowledged())
            {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener()
                        {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
                            {
                            int responseCode = billingResult.getResponseCode();
                            String debugMessage = billingResult.getDebugMessage();
                            }
                        });
            }
        }
    //endregion
    }
