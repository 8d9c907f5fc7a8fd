/*
 * Turns a store purchase (Product) into a Payments.PaymentIn and hands it to the login's purchase
 * callbacks on a background task. The payment gets validity dates, an item id and a trimmed order
 * id from the purchase's original JSON. Its payload map holds every JSON field, then subscription,
 * trial, device-id and original-purchase entries. A listener paired with the payment marks the
 * purchase no longer pending and sets the NetworkState flag keyed by the payment id on account
 * selection, dismissal or success, but not on error.
 */
package com.fenlerel.msconnect;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import app.billing.BillingManager;

import com.fenlerel.connect.common.api.Payments;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.ixbeto.viewer.IxbeToApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import login.LoginHandler;

import ixbeto.NetworkState;

import org.json.JSONException;
import org.json.JSONObject;

import billing.Product;

import tasks.BackgroundTask;

import analytics.attribution.ResourceLoader;

public class PurchaseHelper {

    /**
     * Copies every top-level JSON key as text; nested objects and arrays become their JSON string,
     * and a malformed JSON string throws JSONException.
     */
    private static void putJsonFields(Map<String, String> dst, Product ei) throws JSONException {
        JSONObject detail = new JSONObject(ei.getOriginalJson());
        Iterator<String> iter = detail.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            dst.put(key, String.valueOf(detail.get(key)));
        }
    }

    /**
     * Does nothing for a null purchase or a null product id; the currency entry is added only when
     * present, and the price in micros is always added otherwise.
     */
    private static void putSubscriptionFields(Map<String, String> dst, Product ei) {
        if (ei != null && ei.getProductId() != null) {
            String productId = ei.getProductId();
            dst.put("subscriptionPeriod", BillingManager.getProductName(productId));

            if (ei.getPriceCurrencyCode() != null) {
                String currency = ei.getPriceCurrencyCode();
                dst.put("price_currency_code", currency);
            }

            long price = ei.getPriceAmountMicros();
            dst.put("price_amount_micros", "" + price);
        }
    }

    /**
     * Order matters: JSON fields go in first, so later entries with the same key overwrite them.
     */
    private static Map<String,String> buildPurchaseParams(Context context, Product ei) throws JSONException {
        Map<String, String> map = new HashMap<>();
        PurchaseHelper.putJsonFields(map, ei);
        PurchaseHelper.putSubscriptionFields(map, ei);
        if (ei.getFreeTrialDays() > 0)
            map.put("freeTrialPeriod", "P" + ei.getFreeTrialDays() + "D");
        String appsFlyerId = ResourceLoader.getDeviceId(context);
        if (appsFlyerId != null) {
            map.put("apps_flyer_device_id",  appsFlyerId);
        }
        // The flag is added only when true; a missing key means not original.
        if (ei.isOriginalPurchase()) {
            map.put("originalPurchase", "true");
        }
        return map;
    }

    /**
     * Throws JSONException if the original JSON cannot be parsed, either here or in
     * buildPurchaseParams.
     */
    public static Payments.PaymentIn buildPaymentIn(Context context, Product ei) throws JSONException {
        JSONObject detail = new JSONObject(ei.getOriginalJson());

        Payments.PaymentIn payment = new Payments.PaymentIn();

        // Both dates are set only when purchaseTime exists; validTo comes from the Product's
        // expiration time, not from the JSON.
        if (detail.has("purchaseTime")) {
            long time = detail.getLong("purchaseTime");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            payment.setValidFrom(new Date(time));
            payment.setValidTo(new Date(ei.getExpirationTime()));
        }

        if (detail.has("productId"))
            payment.setInAppItemId(detail.getString("productId"));

        if (detail.has("orderId")) {
            String orderId = detail.getString("orderId");
            // Keeps the text before the first "..", so "ABC-1..2" becomes "ABC-1"; an id without
            // ".." is used whole.
            int pos = orderId.indexOf("..");
            payment.setId((pos != -1) ? orderId.substring(0, pos) : orderId);
        }

        Map<String,String> map = buildPurchaseParams(context, ei);
        payment.setPayload(map);
        return payment;
    }

    /**
     * Activates only when the login has a purchase callback; a JSON parse failure prints the stack
     * trace and nothing is sent.
     */
    public static void activatePurchase(Activity activity, Product ei) {
        try {
            LoginHandler.PurchaseCallbacks billing = IxbeToApp.getLogin(activity).getPurchaseCallback();
            if (billing != null) {
                Payments.PaymentIn payment = PurchaseHelper.buildPaymentIn(activity, ei);

                // start a task to activate on server
                new ActivationTask(activity.getApplicationContext(), billing, payment, ei).execute();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds the context, payment and purchase needed to mark one activation as finished.
     */
    private static class ActivationListener implements LoginHandler.PurchaseCallbacks.PurchaseListener {

        private Context context;
        private Payments.PaymentIn payment;
        private Product purchase;

        private ActivationListener(Context context, Payments.PaymentIn payment, Product purchase) {
            this.context = context;
            this.payment = payment;
            this.purchase = purchase;
        }

        @Override
        public void onAccountSelected(String account) {
            // Account selection, dismissal and success all clear the pending flag and set the
            // NetworkState flag keyed by the payment id.
            purchase.setActivationPending(false);
            NetworkState.setFlagTrue(context, payment.getId());
        }

        @Override
        public void onDismissed() {
            purchase.setActivationPending(false);
            NetworkState.setFlagTrue(context, payment.getId());
        }

        @Override
        public void onSuccess() {
            purchase.setActivationPending(false);
            NetworkState.setFlagTrue(context, payment.getId());
        }

        /**
         * An error leaves the purchase pending and the flag unset.
         */
        @Override
        public void onError(ApiException error) {
            // Nothing to do on error
        }
    }

    /**
     * Runs the callback handoff through BackgroundTask instead of on the caller's thread.
     */
    private static class ActivationTask extends BackgroundTask {

        private Context context;
        private LoginHandler.PurchaseCallbacks billing;
        private Payments.PaymentIn payment;
        private Product purchase;

        private ActivationTask(Context context, LoginHandler.PurchaseCallbacks billing, Payments.PaymentIn payment, Product purchase) {
            this.context = context;
            this.billing = billing;
            this.payment = payment;
            this.purchase = purchase;
        }


        @Override
        protected void runTask() {
            // Product and origin are set just before handoff, overwriting any earlier values on
            // the payment.
            payment.setProduct("OXFORDDICTIONARYOFENGLISH");
            payment.setOrigin("PLAY_IAP_ACTIVATION");
            LoginHandler.PurchaseCallbacks.PurchaseListener listener = new PurchaseHelper.ActivationListener(context, payment, purchase);
            List<Pair<Payments.PaymentIn, LoginHandler.PurchaseCallbacks.PurchaseListener>> list = new ArrayList<>();
            list.add(new Pair<>(payment, listener));
            // The callback receives a one-element list pairing the payment with its listener.
            billing.onPurchased(list);
        }
    }
}
