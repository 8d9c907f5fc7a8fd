/*
 * Describes a purchase or subscription state through abstract getters and defaults that report
 * false or empty, or do nothing. putPurchaseDetails copies the stored purchase record into request
 * headers, but only when the purchase flag is set.
 */
package app.metrics;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import prefs.PrefsHelper;

public interface PurchaseInfo {

    String getProductId();

    boolean isSubscribed();

    boolean isTrial();

    boolean isPurchased();

    String getRegion();

    String getPlanName();

    @Nullable
    String getCurrency();

    int getVersionCode();

    default boolean isAutoRenewing() {
        return false;
    }

    default boolean isSandbox() {
        return false;
    }

    default boolean isUpgradable() {
        return false;
    }

    default void fillExtraInfo(Map<String, String> extFindBundle) {
    }

    default void fillDeviceInfo(HashMap<String, String> headers) {
    }

    default void fillHeaders(HashMap<String, String> headers) {
    }

    default void fillAnalytics(Map<String, String> properties) {
    }

    /**
     * Returns an empty string unless overridden; putPurchaseDetails sends it as
     * premiumActivationType.
     */
    default String getActivationType() {
        return "";
    }

    /**
     * Adds nothing unless isPurchased() is true. Otherwise it writes five entries, replacing any
     * under the same keys; each stored value that is missing becomes an empty string.
     */
    default void putPurchaseDetails(HashMap<String, String> headers) {
        if (!isPurchased()) {
            return;
        }

        SharedPreferences sharedPreferences = PrefsHelper.getPreferences("DeviceIdRegistration");
        headers.put("inAppItem", sharedPreferences.getString("InAppItem", ""));
        headers.put("orderId", sharedPreferences.getString("orderId", ""));
        headers.put("purchaseTime", sharedPreferences.getString("purchaseTime", ""));
        headers.put("purchaseToken", sharedPreferences.getString("purchaseToken", ""));

        headers.put("premiumActivationType", getActivationType());
    }

}
