/*
 * Checks that AppConfig, after init, returns the bundled default values, then that a fetch calls
 * onSuccess and not onFailure once the main looper runs. It also reads two values the fetch makes
 * available.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote settings: the bundled defaults, read and fetched through AppConfig. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void readsDefaultsAndAnswersFetch() {
        AppConfig.init();
        assertEquals(3, AppConfig.getRateFirstPromptDays());
        assertEquals(7, AppConfig.getRateRepeatPromptDays());
        assertEquals("all", AppConfig.getShowRateForUsers(null));
        assertEquals("once", AppConfig.getLookupHelpMode());
        assertTrue(AppConfig.isRatePromoEnabled());

        // Slot 0 records success and slot 1 records failure, so the assertion proves exactly one
        // callback, the success, ran.
        final boolean[] fetched = new boolean[2];
        AppConfig.fetchConfig(new FetchListener() {
            @Override
            public void onSuccess() {
                fetched[0] = true;
            }

            @Override
            public void onFailure() {
                fetched[1] = true;
            }
        });
        // The fetch result is delivered through the main looper, so idling is needed before the
        // flags are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fetched[0] && !fetched[1]);
        assertEquals(7, AppConfig.getSpecialOfferInterval());
        assertEquals(5, AppConfig.getNoAdsCount());
    }
}
