/*
 * Runs BillingFlavored against PlayStoreBillingClient. The static owned-purchase list of
 * PlayStoreBillingClient is filled by each test and cleared after it. TestConfig supplies the
 * product ids and, as its sku, the Base64 public key that owned purchases are verified against.
 * TestListener records each callback. connect() wires the config and listener, starts the store
 * and idles the main looper so that the asynchronous callbacks arrive before the asserts run.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.fenlerel.libs.msbase.billing.BillingFlavored;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import playstore.PlayStoreBillingClient;

/** The store client against the Play Store stand-in: prices, an unpaid purchase flow, owned purchases checked by signature. */
@RunWith(RobolectricTestRunner.class)
public class BillingFlavoredTest {

    /**
     * A single key pair is shared by every test. Purchases signed with it match the public key
     * that the config hands out, while purchases signed by a new keys() pair do not.
     */
    private static final KeyPair APP_KEYS = keys();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TestConfig config = new TestConfig();
    private final TestListener listener = new TestListener();

    static class TestConfig implements BillingConfig {
        /**
         * This is a mutable ArrayList so that a test can clear it; a list made by Arrays.asList
         * alone would throw on clear().
         */
        List<String> oneTime = new ArrayList<>(Arrays.asList("premium_lifetime"));
        List<Product> saved;

        @Override public Object getPurchaseType() { return null; }
        /**
         * Keeps the list that the billing code stores, which the restore test checks.
         */
        @Override public void setPurchases(List<Product> products) { saved = products; }
        @Override public List<String> getOneTimeSkus() { return oneTime; }
        @Override public List<String> getSubscriptionSkus() { return Arrays.asList("premium_yearly"); }
        @Override public Product getLastPurchase() { return null; }
        /**
         * The sku is the public key, X.509-encoded and then Base64-encoded without line breaks.
         * The bad-signature test shows that purchases are checked against it.
         */
        @Override public String getSku() { return Base64.encodeToString(APP_KEYS.getPublic().getEncoded(), Base64.NO_WRAP); }
    }

    class TestListener implements BillingListener {
        List<? extends Product> loaded;
        Product completed;
        String canceled;

        @Override public Context getContext() { return activity; }
        @Override public void onPurchasesUpdated(List<? extends Product> purchases) { loaded = purchases; }
        @Override public void onPurchaseComplete(Product product) { completed = product; }
        /**
         * String.valueOf turns a null message into "null", so a non-null canceled field means a
         * cancel was reported even when it came with no message.
         */
        @Override public void onPurchaseCanceled(String message) { canceled = String.valueOf(message); }
    }

    /** A store key pair (RSA). */
    public static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 1024-bit RSA. Generation runs once for APP_KEYS and again each time a test needs a
            // foreign signer.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A purchase of the given products as the store lists it, signed with the given keys. */
    public static Purchase purchase(String productIds, int quantity, KeyPair signer) throws Exception {
        // productIds are spliced in raw, so callers pass quoted ids: the argument
        // "\"premium_yearly\"" becomes ["premium_yearly"]. The purchase is built in state 0 and
        // already acknowledged.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"app\",\"productIds\":[" + productIds + "],"
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token\","
                + "\"quantity\":" + quantity + ",\"acknowledged\":true}";
        // The signature covers the exact UTF-8 bytes of json, so the same string must be handed to
        // Purchase, or verification fails.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    private BillingFlavored connect() {
        BillingFlavored billing = new BillingFlavored();
        billing.setProductConfig(config);
        billing.showStore(activity, listener);
        // Without idling, the connection and product queries would still be queued when the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idle();
        return billing;
    }

    @After
    public void clearStore() {
        // Owned purchases live in a static list, so clearing it keeps one test's purchase from
        // appearing in the next test.
        PlayStoreBillingClient.clearOwnedPurchases();
    }

    @Test
    public void startListsPricesAndNoPurchases() {
        BillingFlavored billing = connect();

        // loaded is an empty list rather than null, which shows the purchases-updated callback
        // fired even though nothing is owned.
        assertEquals(0, listener.loaded.size());
        assertTrue(billing.canPurchase());
        assertFalse(billing.isPremiumUser());
        assertFalse(billing.isReady());
        assertEquals("$4.99", billing.getFormattedPrice("premium_lifetime"));
        // 29990000 micros is 29.99 in the currency, matching the "$29.99" formatted price in the
        // next test.
        assertEquals(29990000, billing.getPriceMicros("premium_yearly"));
        assertEquals("P1Y", billing.getProductName("premium_yearly"));
        assertEquals("USD", billing.getCurrencyCode("premium_yearly"));
    }

    @Test
    public void noOneTimeProductsStillLoadsSubscriptions() {
        // With no one-time ids left, the store is still queried for the subscription, and the
        // listener still hears back.
        config.oneTime.clear();
        BillingFlavored billing = connect();

        assertEquals("$29.99", billing.getFormattedPrice("premium_yearly"));
        assertNotNull(listener.loaded);
    }

    @Test
    public void purchaseFlowEndsUnpaid() {
        BillingFlavored billing = connect();

        billing.launchPurchase(activity, listener, "premium_lifetime");
        shadowOf(Looper.getMainLooper()).idle();

        // The flow ends through the cancel callback; nothing completes and premium stays off.
        assertNotNull(listener.canceled);
        assertNull(listener.completed);
        assertFalse(billing.isPremiumUser());
    }

    @Test
    public void verifiedOwnedPurchaseRestoredOnStart() throws Exception {
        // The purchase is registered under the "subs" type and signed with the key the config
        // hands out, so it passes verification.
        PlayStoreBillingClient.addOwnedPurchase("subs", purchase("\"premium_yearly\"", 1, APP_KEYS));
        BillingFlavored billing = connect();

        assertTrue(billing.isPremiumUser());
        assertTrue(billing.isSubscribed());
        assertEquals(1, listener.loaded.size());
        assertEquals(1, config.saved.size());
        Product owned = billing.getActivePurchase();
        assertEquals("premium_yearly", owned.getProductId());
        // Expected expiry is purchaseTime plus 365 days, accepted within one day either way.
        assertEquals(1700000000000L + 365L * 86400000L, owned.getExpirationTime(), 86400000L);
    }

    @Test
    public void badSignatureLeavesUnpaid() throws Exception {
        // This purchase is signed by a newly generated pair whose public key differs from the
        // config's, so it fails verification and none of it is loaded.
        PlayStoreBillingClient.addOwnedPurchase("inapp", purchase("\"premium_lifetime\"", 1, keys()));
        BillingFlavored billing = connect();

        assertFalse(billing.isPremiumUser());
        assertEquals(0, listener.loaded.size());
    }

    @Test
    public void purchaseOfSeveralUnitsCountsEachProductOnce() throws Exception {
        PlayStoreBillingClient.addOwnedPurchase("inapp", purchase("\"premium_lifetime\"", 3, APP_KEYS));
        BillingFlavored billing = connect();

        // A quantity of 3 still yields one purchase entry, and a one-time product never expires,
        // so its expiration time is Long.MAX_VALUE.
        assertEquals(1, billing.getPurchases().size());
        assertFalse(billing.isSubscribed());
        assertEquals(Long.MAX_VALUE, billing.getActivePurchase().getExpirationTime());
    }
}
