/*
 * Reads named values from the Firebase Remote Config singleton through private boolean, int and
 * string helpers, and sets up fetching. Each public getter reads one fixed key from whatever
 * config is active. After fetchAndActivate succeeds, that is the fetched values. Otherwise it is
 * the XML defaults once setDefaultsAsync has applied them, or Firebase's built-in defaults before
 * that. fetchConfig or setDefaults therefore has to run before getters can return the XML
 * defaults.
 */
package config;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.fenlerel.ixbeto.viewer.R;

/**
 * Has static members only, and every getter reads live from the singleton, so a value can change
 * after a later activation.
 */
public final class RemoteConfigFlags {

    /**
     * Each key string here must match the parameter name used in the Remote Config console and in
     * remote_config_defaults, or the getter falls back to Firebase's built-in default.
     */
    public static boolean isTranslatorCardEnabled() {
        return getBoolean("enabled_translator_card");
    }

    public static boolean isFixedWotdEnabled() {
        return getBoolean("fixed_wotd_enabled");
    }

    public static int getAppOpenAdsTimeoutSeconds() {
        return getInt("app_open_ads_timeout_seconds");
    }

    /**
     * A key with no active or default value gives false, by Firebase's rules.
     */
    private static boolean getBoolean(String key) {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }

    public static String getDictsWithRemoveAds() {
        return getString("dicts_with_remove_ads");
    }

    /**
     * The narrowing cast keeps only the low 32 bits, so a configured value outside int range
     * wraps; for example, 4294967297 becomes 1.
     */
    private static int getInt(String paramString) {
        return (int) FirebaseRemoteConfig.getInstance().getLong(paramString);
    }

    /**
     * Returns the raw string, and callers parse any list-like value themselves.
     */
    private static String getString(String paramString) {
        return FirebaseRemoteConfig.getInstance().getString(paramString);
    }

    public static int getSubscriptionOption() {
        return getInt("subscription_option");
    }

    public static boolean isHindiCardEnabled() {
        return getBoolean("hindi_card_enabled");
    }

    public static boolean isHomeRateEnabled() {
        return getBoolean("home_rate_enabled");
    }

    public static boolean isHomeRateEnabledSubscription() {
        return getBoolean("home_rate_enabled_subscription");
    }

    public static String getInappOneTime() {
        return getString("inapp_one_time");
    }

    public static String getInappOneTimePromo() {
        return getString("inapp_one_time_promo");
    }

    public static String getInappTypeNew() {
        return getString("inapp_type_new");
    }

    public static String getInterstitialTypeNew() {
        return getString("interstitial_type_new");
    }

    public static boolean isAppOpenAdsEnabledOnForeground() {
        return getBoolean("app_open_ads_enabled_on_entering_foreground");
    }

    public static boolean isLimitWordsUse() {
        return getBoolean("limit_words_use");
    }

    public static String getLookupHelpShowDisable() {
        return getString("lookup_help_show_disable");
    }

    public static String getOfferApps() {
        return getString("offer_apps");
    }

    public static boolean isOnStartBuyScreenEnabled() {
        return getBoolean("on_start_buy_screen_enabled");
    }

    public static boolean isOnStartOfferApp() {
        return getBoolean("on_start_offer_app");
    }

    public static boolean isOnStartRemoveAdsEnabled() {
        return getBoolean("on_start_remove_ads_enabled");
    }

    public static String getPersonaNotificationDiscount() {
        return getString("persona_notification_discount");
    }

    public static String getPersonalPromoBody() {
        return getString("personal_promo_body");
    }

    public static int getPersonalPromoInterval() {
        return getInt("personal_promo_interval");
    }

    public static String getPersonalPromoTitle() {
        return getString("personal_promo_title");
    }

    public static int getAdFreeDaysFc() {
        return getInt("ad_free_days_fc");
    }

    public static String getPremiumCards() {
        return getString("premium_cards");
    }

    public static int getAdFreeDaysMedia() {
        return getInt("ad_free_days_media");
    }

    public static boolean isRateDialogEnabled() {
        return getBoolean("rate_dialog_enabled");
    }

    public static int getAdFreeDaysOffice() {
        return getInt("ad_free_days_office");
    }

    public static int getRateInterval() {
        return getInt("rate_interval");
    }

    public static int getAdFreeDaysQpdf() {
        return getInt("ad_free_days_qpdf");
    }

    public static int getRateShowFirst() {
        return getInt("rate_show_first");
    }

    public static int getAdFreeDaysTranslator() {
        return getInt("ad_free_days_translator");
    }


    /**
     * Sets a one-hour minimum fetch interval, installs the XML defaults, then fetches and
     * activates. Within an hour of a successful fetch, Firebase serves cached values instead of
     * contacting the server.
     */
    public static void fetchConfig(final FetchListener listener) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        // Settings and defaults are both applied asynchronously, and their tasks are not awaited
        // before fetchAndActivate starts.
        remoteConfig.setConfigSettingsAsync(configSettings);


        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        Task<Boolean> task = remoteConfig.fetchAndActivate();
        // onComplete runs whether the task succeeded or failed, and whether or not new values were
        // activated. So a failed fetch reaches the listener through both onSuccess and onFailure.
        task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> completedTask) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        });

    }

    public static int getArticleChangeDay() {
        return getInt("article_change_day");
    }


    /**
     * Installs the XML defaults on their own, without changing fetch settings or contacting the
     * server.
     */
    public static void setDefaults() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public static int getArticleDownloadFirst() {
        return getInt("article_download_first");
    }

    public static String getShowRateForUsers() {
        return getString("show_rate_for_users");
    }

    public static int getArticleGoPremiumFirst() {
        return getInt("article_go_premium_first");
    }

    public static int getSpecialOfferInterval() {
        return getInt("special_offer_interval");
    }

    public static int getArticleInterstitialFirst() {
        return getInt("article_interstitial_first");
    }

    public static String getSubscriptionMonthly() {
        return getString("subscription_monthly");
    }

    public static int getArticleLicenseFirst() {
        return getInt("article_license_first");
    }

    public static String getSubscriptionWeekly() {
        return getString("subscription_weekly");
    }

    public static int getArticleOfferAppFirst() {
        return getInt("article_offer_app_first");
    }

    public static String getSubscriptionYearly() {
        return getString("subscription_yearly");
    }

    public static int getArticlePopupInterval() {
        return getInt("article_popup_interval");
    }

    public static String getSubscriptionYearlyPromo() {
        return getString("subscription_yearly_promo");
    }

    public static String getArticlePopupTypes() {
        return getString("article_popup_types");
    }

    public static boolean isUserNotSpend() {
        return getBoolean("user_not_spend");
    }

    public static int getArticleRateFirst() {
        return getInt("article_rate_first");
    }

    public static int getYearlySaving() {
        return getInt("yearly_saving");
    }

    public static int getArticleRemoveAdsFirst() {
        return getInt("article_remove_ads_first");
    }



    public static int getFreeWordsAfterChangeDay() {
        return getInt("free_words_after_change_day");
    }

    public static int getFreeWordsBeforeChangeDay() {
        return getInt("free_words_before_change_day");
    }

    public static String getBannerTypeNew() {
        return getString("banner_type_new");
    }

    public static String getBulkNotificationBigPicture() {
        return getString("bulk_notification_big_picture");
    }

    public static String getBulkNotificationDate() {
        return getString("bulk_notification_date");
    }

    public static String getBulkNotificationDiscount() {
        return getString("bulk_notification_discount");
    }

    public static String getBulkNotificationInapp() {
        return getString("bulk_notification_inapp");
    }

    public static String getBulkNotificationText() {
        return getString("bulk_notification_text");
    }

    public static String getBulkNotificationTitle() {
        return getString("bulk_notification_title");
    }

    public static String getBulkNotificationType() {
        return getString("bulk_notification_type");
    }

    public static boolean isCardPremiumInArticle() {
        return getBoolean("card_premium_in_article");
    }
}
