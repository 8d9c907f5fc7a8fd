/*
 * Drives MainActivity under Robolectric through its purchase screens and dialogs. A
 * DictionaryServer on port 8780 serves the catalogue, and PlayStoreBillingClient answers billing
 * calls. A purchase becomes owned by adding it to that client, signed either with STORE_KEYS,
 * whose public half is set as the provider's appKey, or with another key pair to test rejection.
 * Most steps post work to the main looper, so the helpers idle it before reading fragments and
 * poll with waitFor for results that arrive asynchronously. After each test the server is stopped
 * and owned purchases are cleared, so no test sees another's purchase.
 */
package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenlerel.ixbeto.monetization.PurchaseType;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;
import com.fenlerel.ixbeto.viewer.views.ArticleView;

import java.io.File;
import java.security.KeyPair;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.billing.BillingManager;
import app.device2.DeviceInfo;
import app.promo.PromoManager;
import app.purchase.AppPromoDialogFragment;
import app.purchase.BuyFragment;
import app.purchase.MonthlyOfferDialog;
import app.purchase.RemoveAdsDialog;
import app.purchase.WeeklyPlansDialog;
import app.purchase.YearlyOfferDialog;
import app.purchase.YearlyPriceDialog;
import billing.BillingFlavoredTest;
import helpers.ImageUtils;
import dictserver.DictionaryServer;
import playstore.PlayStoreBillingClient;

/** Buying through the app's screens against the Play Store stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /** The store's signing keys: the test plays the store, and gives the app the public half. */
    private static final KeyPair STORE_KEYS = BillingFlavoredTest.keys();
    private final Application app = RuntimeEnvironment.getApplication();
    private DictionaryServer server;

    @Before
    public void startServer() throws Exception {
        server = new DictionaryServer(new File("stubs/dictserver"), 8780);
    }

    @After
    public void stopServer() {
        server.stop();
        PlayStoreBillingClient.clearOwnedPurchases();
    }

    /** The store lists a purchase of the catalogue's one-time product, signed with the given keys. */
    private void ownPurchase(KeyPair signer) throws Exception {
        // NO_WRAP keeps line breaks out of the encoded key string. The key is set on the provider
        // before PurchaseType.init runs.
        SearchManager.getInstance(app).provider.appKey = Base64.encodeToString(STORE_KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
        PurchaseType.init(app);
        // The product id is passed with its JSON quotes included.
        PlayStoreBillingClient.addOwnedPurchase("inapp", BillingFlavoredTest.purchase("\"sample_premium\"", 1, signer));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 seconds. Each round idles the main looper so that
        // posted callbacks run before the condition is read again; a plain sleep would never let
        // them run.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static MainActivity start(String action) {
        // Robolectric's setup() takes the activity through create, start and resume, so its first
        // fragments are in place on return.
        return Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
    }

    private static Fragment shown(MainActivity main, String tag) {
        // Fragment transactions commit asynchronously. Idling first makes a fragment that was just
        // shown findable, and one just dismissed gone.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void buyScreenShowsTheCataloguePriceAndThePurchaseEndsUnpaid() throws Exception {
        MainActivity main = start("com.fenlerel.ixbeto.intent.action.BUY");
        BuyFragment buy = (BuyFragment) shown(main, BuyFragment.CLASS_NAME);
        Button button = buy.getView().findViewById(R.id.J);
        // The price arrives from billing asynchronously; $4.99 is the catalogue price the button
        // must show.
        waitFor(() -> button.getText().toString().contains("$4.99"));

        button.performClick();
        // canPurchase becoming true is used as the sign that the purchase flow has ended.
        waitFor(() -> BillingManager.canPurchase());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // A flow that ends without payment must leave the app needing an upgrade and still showing
        // ads.
        assertTrue(IxbeToApp.isUpgradeNeeded(app));
        assertTrue(ImageUtils.shouldShowAds(app));
    }

    @Test
    public void verifiedPurchaseIsRestoredOnStartAndUnlocksPremium() throws Exception {
        ownPurchase(STORE_KEYS);
        MainActivity main = start(Intent.ACTION_MAIN);
        // The owned purchase is found and accepted during start-up, with no click.
        waitFor(() -> BillingManager.isPremiumUser());

        assertFalse(IxbeToApp.isUpgradeNeeded(app));
        assertFalse(ImageUtils.shouldShowAds(app));
        // For a premium user, the offer must not leave the buy screen on show.
        main.showPurchaseOffer("Drawer_Status");
        waitFor(() -> shown(main, BuyFragment.CLASS_NAME) == null);
    }

    @Test
    public void purchaseWithABadSignatureLeavesTheAppUnpaid() throws Exception {
        // A fresh key pair signs the purchase, so its signature does not match the appKey taken
        // from STORE_KEYS.
        ownPurchase(BillingFlavoredTest.keys());
        start(Intent.ACTION_MAIN);
        waitFor(() -> BillingManager.canPurchase());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(BillingManager.isPremiumUser());
        assertTrue(IxbeToApp.isUpgradeNeeded(app));
        assertTrue(ImageUtils.shouldShowAds(app));
    }

    @Test
    public void goPremiumOfferThatPromoManagerPicksOpensTheBuyScreen() throws Exception {
        MainActivity main = start(Intent.ACTION_MAIN);
        // Clearing the promo flags keeps earlier tests from deciding the result. No pop-up is
        // chosen at launch, but the GoPremium offer is.
        PromoManager.resetFlags();
        assertEquals(PromoManager.PromoType.None, PromoManager.getPopupTypeForLaunch(main, null));
        PromoManager.PromoType type = PromoManager.getGoPremiumTypeForRequest(main, null);
        assertEquals(PromoManager.PromoType.GoPremium, type);

        main.runDialogAction(type, "Launch");
        assertNotNull(shown(main, BuyFragment.CLASS_NAME));
        // Once the offer has run, the same request yields None, so asking again does not repeat
        // it.
        assertEquals(PromoManager.PromoType.None, PromoManager.getGoPremiumTypeForRequest(main, null));
    }

    @Test
    public void removeAdsIsOfferedOnlyToAUserShownAdsAndNeverToAPremiumUser() throws Exception {
        // this edition's catalogue names no ad unit: neither the first start nor the pop-up offers it
        MainActivity main = start("com.fenlerel.ixbeto.intent.action.REMOVE_ADS");
        waitFor(() -> BillingManager.canPurchase());
        main.runDialogAction(PromoManager.PromoType.RemoveAds, null);
        assertNull(shown(main, RemoveAdsDialog.TAG));

        // Giving the provider an ad unit id makes the offer appear. Choosing to continue with ads
        // dismisses it and saves that choice.
        SearchManager.getInstance(app).provider.adUnitId = "banner";
        main.runDialogAction(PromoManager.PromoType.RemoveAds, null);
        DialogFragment offer = (DialogFragment) shown(main, RemoveAdsDialog.TAG);
        offer.getView().findViewById(R.id.continue_with_ads_button).performClick();
        assertNull(shown(main, RemoveAdsDialog.TAG));
        assertTrue(RemoveAdsDialog.hasSavedChoice(main));

        ownPurchase(STORE_KEYS);
        // A new activity is started so the owned purchase is picked up at start-up, as in the
        // restore test.
        MainActivity premium = start(Intent.ACTION_MAIN);
        waitFor(() -> BillingManager.isPremiumUser());
        premium.runDialogAction(PromoManager.PromoType.RemoveAds, null);
        assertNull(shown(premium, RemoveAdsDialog.TAG));
    }

    /** The trial's days run from the install day that install_info holds; once over, an article brings the buy screen. */
    @Test
    public void trialShowsItsDaysLeftAndOnceOverArticlesBringTheBuyScreen() throws Exception {
        MainActivity main = lookUp("apple");
        assertNull(shown(main, BuyFragment.CLASS_NAME));
        main.showPurchaseOffer("Drawer_Status");
        // A fresh install shows the full seven days. Moving install_day ten days back passes them,
        // and the next lookup reports the expiry.
        assertEquals("Trial version: 7 days left", trialCount(main));

        app.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit()
                .putLong("install_day", DeviceInfo.getCurrentDay() - 10).commit();
        assertEquals("Trial period has expired", trialCount(lookUp("apple")));
    }

    /** After the trial the personal promo offers its discount: on the home card, and on the buy screen at a promo price. */
    @Test
    public void afterTheTrialTheOfferShowsItsDiscountAndAPromoPriceBelowTheFullOne() throws Exception {
        app.getSharedPreferences("install_info", Context.MODE_PRIVATE).edit()
                .putLong("install_day", DeviceInfo.getCurrentDay() - 10).commit();
        MainActivity main = start(Intent.ACTION_MAIN);
        TextView offer = main.findViewById(R.id.p4);
        // The discount offer and the C view must both be visible on the home screen; clicking C
        // below opens the buy screen.
        assertTrue(offer.isShown() && main.findViewById(R.id.C).isShown());
        assertEquals("50% off Premium today", offer.getText().toString());

        main.findViewById(R.id.C).performClick();
        View buy = shown(main, BuyFragment.CLASS_NAME).getView();
        Button button = buy.findViewById(R.id.J);
        waitFor(() -> button.getText().toString().contains("$"));
        TextView sale = buy.findViewById(R.id.F5);
        assertTrue(sale.isShown() && button.isShown());
        assertEquals("TODAY ONLY 50% OFF", sale.getText().toString());
        // Keeping only digits, dots and "$" turns text such as "Buy $4.99 now $2.49" into
        // "$4.99$2.49". Splitting on "$" gives "", "4.99" and "2.49", so index 1 is the full price
        // and index 2 the promo price.
        String[] prices = button.getText().toString().replaceAll("[^0-9.$]", "").split("\\$"); // the full price, then the promo price
        assertTrue(button.getText().toString(), Double.parseDouble(prices[2]) < Double.parseDouble(prices[1]));
    }

    private static MainActivity lookUp(String word) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra("query", word)).setup().get();
        ArticleView article = main.findViewById(R.id.article_view);
        // The article counts as loaded once it is visible and its first 20 words from the first
        // offset begin with the word asked for.
        waitFor(() -> article.isShown() && article.getWords(article.getFirstOffset(), 20).startsWith(word));
        return main;
    }

    private static String trialCount(MainActivity main) {
        // The buy screen must already be shown; H5 is its trial-days line, and it must be visible
        // before its text is read.
        TextView count = shown(main, BuyFragment.CLASS_NAME).getView().findViewById(R.id.H5);
        assertTrue(count.isShown());
        return count.getText().toString();
    }

    @Test
    public void partnerAppPromoOpensFromTheOfferAction() {
        MainActivity main = start(Intent.ACTION_MAIN);
        main.runDialogAction(PromoManager.PromoType.OfferApp, null);

        // The OfferApp action needs no billing state; it only has to put the partner promo dialog
        // on show.
        assertNotNull(shown(main, AppPromoDialogFragment.className));
    }

    @Test
    public void yearlyPlanClosedUnboughtOffersTheMonthlyPlanOnce() throws Exception {
        MainActivity main = start(Intent.ACTION_MAIN);
        // Two rounds: closing the yearly dialog unbought shows the monthly offer only the first
        // time, so the second round must find none.
        for (int round = 0; round < 2; round++) {
            new YearlyPriceDialog().show(main.getSupportFragmentManager(), YearlyPriceDialog.TAG);
            View yearly = shown(main, YearlyPriceDialog.TAG).getView();
            // Waiting for the $29.99 yearly price makes sure prices have loaded before the close
            // click.
            waitFor(() -> ((TextView) yearly.findViewById(R.id.m3)).getText().toString().contains("$29.99"));
            yearly.findViewById(R.id.e0).performClick();

            Fragment monthly = shown(main, MonthlyOfferDialog.TAG);
            assertEquals(round == 0, monthly != null);
            if (monthly != null)
                monthly.getView().findViewById(R.id.e0).performClick();
        }
        assertNull(shown(main, MonthlyOfferDialog.TAG));
    }

    @Test
    public void skippedYearlyOfferOffersTheMonthlyPlan() {
        MainActivity main = start(Intent.ACTION_MAIN);
        new YearlyOfferDialog().show(main.getSupportFragmentManager(), YearlyOfferDialog.TAG);
        // Clicking r skips the yearly offer, which must close and hand over to the monthly offer.
        shown(main, YearlyOfferDialog.TAG).getView().findViewById(R.id.r).performClick();

        assertNull(shown(main, YearlyOfferDialog.TAG));
        assertNotNull(shown(main, MonthlyOfferDialog.TAG));
    }

    @Test
    public void weeklyPlanPurchaseEndsUnpaid() throws Exception {
        MainActivity main = start(Intent.ACTION_MAIN);
        new WeeklyPlansDialog().show(main.getSupportFragmentManager(), WeeklyPlansDialog.TAG);
        View plans = shown(main, WeeklyPlansDialog.TAG).getView();
        // The $1.99 price shows once the weekly plan has loaded. Clicking the plan marks it
        // selected, and buying then ends with the app still needing an upgrade.
        waitFor(() -> ((TextView) plans.findViewById(R.id.weekly_plan_price)).getText().toString().equals("$1.99"));
        plans.findViewById(R.id.weekly_plan).performClick();
        assertEquals(View.VISIBLE, plans.findViewById(R.id.weekly_plan_selected).getVisibility());

        plans.findViewById(R.id.buy_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IxbeToApp.isUpgradeNeeded(main));
    }
}
