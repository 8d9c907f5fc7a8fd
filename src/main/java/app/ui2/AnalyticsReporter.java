/*
 * Static accessors over one shared preference store that records the ad unit id and whether an
 * in-app purchase or redeem is registered; shouldShowAds combines them with the offer check to
 * decide whether ads appear.
 */
package app.ui2;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.billing.OfferManager;
import billing.BasePrefs;

public class AnalyticsReporter extends BasePrefs {
    private static AnalyticsReporter instance;

    public static String getUnitId(@NonNull Context context) {
        return getInstance().getString(context, "KEY_UNIT_ID");
    }

    private static AnalyticsReporter getInstance() {
        if (instance == null) {
            // Double-checked lazy creation, locked on BasePrefs.class. All accessors share one
            // instance.
            synchronized (BasePrefs.class) {
                if (instance == null) {
                    instance = new AnalyticsReporter();
                }
            }
        }
        return instance;
    }

    public static boolean hasUnitId(@NonNull Context context) {
        // A null and an empty stored id both count as no unit id, since TextUtils.isEmpty treats
        // them alike.
        return !TextUtils.isEmpty(getUnitId(context));
    }

    public static boolean isInAppPurchased(@NonNull Context context) {
        return getInstance().getBoolean(context, "KEY_IN_APP_PURCHASED");
    }

    public static boolean shouldShowAds(@NonNull Context context) {
        // Short-circuits left to right: ads need a non-empty unit id, no purchase, no redeem, and
        // syncOffer returning false; syncOffer is called only when the first three checks pass.
        return hasUnitId(context) && !isInAppPurchased(context) && !isRedeemRegistered(context) && !OfferManager.syncOffer(context);
    }

    private static boolean isRedeemRegistered(@NonNull Context context) {
        return getInstance().getBoolean(context, "KEY_REDEEM_REGISTERED");
    }

    public static void setInAppPurchased(@NonNull Context context, boolean purchased) {
        getInstance().putBoolean(context, "KEY_IN_APP_PURCHASED", purchased);
    }

    public static void setRedeemRegistered(@NonNull Context context, boolean registered) {
        getInstance().putBoolean(context, "KEY_REDEEM_REGISTERED", registered);
    }

    public static void setUnitId(@NonNull Context context, String unitId) {
        getInstance().putString(context, "KEY_UNIT_ID", unitId);
    }

    @Override
    protected String getPrefsName() {
        // Store name given to BasePrefs, kept apart from the key names used above.
        return "PREFS_FILE_OPEN_ADS";
    }

}
