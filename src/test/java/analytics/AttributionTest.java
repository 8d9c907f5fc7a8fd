/*
 * Checks ResourceLoader against the AppsFlyer and Firebase Analytics classes on the test
 * classpath. It first initialises with an empty key and expects a purchase to log nothing. It then
 * initialises with a key and expects an "Organic" af_status user property, plus exactly one
 * af_purchase_client event carrying the product id.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Pair;

import analytics.attribution.ResourceLoader;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Attribution through the AppsFlyer stand-in, and its campaign fields as analytics user properties. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    @Test
    public void attributionBecomesUserPropertiesAndPurchasesAreTracked() {
        Application app = RuntimeEnvironment.getApplication();
        // AppsFlyerLib is reached through a static getInstance, so its log may already hold events
        // from earlier tests; every check is made relative to this count.
        int before = AppsFlyerLib.getInstance().getLoggedEvents().size();

        ResourceLoader.init(app, "");
        ResourceLoader.trackPurchase(app, "premium_yearly");
        assertEquals(before, AppsFlyerLib.getInstance().getLoggedEvents().size());

        ResourceLoader.init(app, "dev-key");
        // Runs the work that init posted to the main looper before the user property is read.
        shadowOf(Looper.getMainLooper()).idle();
        ResourceLoader.trackPurchase(app, "premium_yearly");

        assertEquals("Organic", FirebaseAnalytics.getInstance(app).getUserProperties().get("af_status"));
        List<Pair<String, Map<String, Object>>> events = AppsFlyerLib.getInstance().getLoggedEvents();
        assertEquals(before + 1, events.size());
        assertEquals("af_purchase_client", events.get(before).first);
        assertEquals("premium_yearly", events.get(before).second.get("af_content_id"));
    }
}
