/*
 * Runs ConsentManager in a setting where consent is not required. A listener records each
 * billing-state callback in order. Consent info is requested and the form is asked for before the
 * main looper is idled, so both steps complete in that one idle. The test expects ads to be
 * allowed and the form to be ready. It also expects the ads callback to be heard before the
 * form-done callback.
 */
package com.fenlerel.ixbeto.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.billing.BillingStateListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The consent flow against the UMP stand-in, where consent is not required. */
@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {

    @Test
    public void formShownWhenReadyEndsWithAdsAllowed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        ConsentManager consent = new ConsentManager();
        // Each callback appends a label, so the list shows both which callbacks fired and their
        // order.
        consent.addListener(new BillingStateListener() {
            @Override public void onSubscriptionChanged(boolean adsAllowed) { heard.add("ads " + adsAllowed); }
            @Override public void onPurchasesUpdated() { heard.add("form done"); }
        });

        consent.requestConsentInfo(activity);
        // The form is requested while the consent info is still pending; the manager has to wait
        // until the form is ready before showing it.
        consent.showConsentFormWhenReady(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(consent.isAdsAllowed());
        assertTrue(consent.isFormReady());
        // The ads callback must come before the form-done callback.
        assertEquals(List.of("ads true", "form done"), heard);
    }
}
