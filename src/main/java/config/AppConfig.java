/*
 * Gives the app one static entry point for configuration. Most getters read a RemoteConfigFlags
 * value on every call, while the store, menus, share address, voice search screen and partner
 * period are fixed for this Play build. Nothing is cached here, so a getter can return a new value
 * once a fetch started by fetchConfig has landed. init only asks RemoteConfigFlags to set its
 * defaults, and fetchConfig passes its listener straight through.
 */
package config;

import android.app.Activity;
import android.content.Context;

import app.device2.DeviceInfo;
import app.lifecycle.Distributor;
import com.fenlerel.ixbeto.viewer.SpeechSearchActivity;

/**
 * The app's settings under the names its callers use: the remote ones read RemoteConfigFlags,
 * the rest are this build's constants.
 */
public final class AppConfig {
    private AppConfig() {
    }

    public static void init() {
        RemoteConfigFlags.setDefaults();
    }

    public static void fetchConfig(FetchListener listener) {
        RemoteConfigFlags.fetchConfig(listener);
    }

    // Bulk and personal promo notifications

    /** The discount shown in a bulk promo ("GET x% off"). */
    public static String getBulkNotificationDiscount() {
        // Kept as text; any parsing is up to the caller.
        return RemoteConfigFlags.getBulkNotificationDiscount();
    }

    public static String getPersonalDiscount() {
        // Reads the persona-named discount flag; the personal title, text and interval below come
        // from the personal promo flags.
        return RemoteConfigFlags.getPersonaNotificationDiscount();
    }

    /** The bulk notification's type, "promo" for a sale. */
    public static String getBulkNotificationType() {
        return RemoteConfigFlags.getBulkNotificationType();
    }

    /** The bulk notification's day, as "y-m-d". */
    public static String getBulkNotificationDate() {
        return RemoteConfigFlags.getBulkNotificationDate();
    }

    public static String getBulkNotificationTitle() {
        return RemoteConfigFlags.getBulkNotificationTitle();
    }

    public static String getBulkNotificationText() {
        return RemoteConfigFlags.getBulkNotificationText();
    }

    /** The in-app title of a bulk promo, or "auto". */
    public static String getBulkNotificationInapp() {
        return RemoteConfigFlags.getBulkNotificationInapp();
    }

    /** The bulk notification's picture address. */
    public static String getBulkNotificationBigPicture() {
        return RemoteConfigFlags.getBulkNotificationBigPicture();
    }

    public static String getPersonalTitle() {
        return RemoteConfigFlags.getPersonalPromoTitle();
    }

    public static String getPersonalText() {
        return RemoteConfigFlags.getPersonalPromoBody();
    }

    public static int getPromoInterval() {
        // An int passed straight through with no range check, so a zero or negative value reaches
        // the caller unchanged.
        return RemoteConfigFlags.getPersonalPromoInterval();
    }

    public static boolean isPremiumAllowed(Context context) {
        // Both checks return true for every caller in this build, so nothing is gated by them
        // here.
        return true;
    }

    public static boolean isPromoAllowed(Context context) {
        return true;
    }

    // Rate prompt, lookup help and home cards

    /** "always", "once" or another value for never. */
    public static String getLookupHelpMode() {
        return RemoteConfigFlags.getLookupHelpShowDisable();
    }

    /**
     * Day counts read from the rate-show-first and rate-interval flags, passed through unchecked.
     */
    public static int getRateFirstPromptDays() {
        return RemoteConfigFlags.getRateShowFirst();
    }

    public static int getRateRepeatPromptDays() {
        return RemoteConfigFlags.getRateInterval();
    }

    public static boolean isRatePromoEnabled() {
        return RemoteConfigFlags.isRateDialogEnabled();
    }

    /** Who is asked to rate: "all", "premium", "free" or "none". */
    public static String getShowRateForUsers(Context context) {
        return RemoteConfigFlags.getShowRateForUsers();
    }

    public static String getRatePackageName(Context context) {
        return getShowRateForUsers(context);
    }

    /**
     * The home-card switches for the rate, Hindi and translator cards each read their own remote
     * flag.
     */
    public static boolean isRateCardEnabled(Context context) {
        return RemoteConfigFlags.isHomeRateEnabled();
    }

    public static boolean isHindiPromoEnabled() {
        return RemoteConfigFlags.isHindiCardEnabled();
    }

    public static boolean isTranslatorPromoEnabled() {
        return RemoteConfigFlags.isTranslatorCardEnabled();
    }

    public static String getEditionCodes() {
        // Reads the premium cards flag; the format of the codes is decided by whoever parses this
        // string.
        return RemoteConfigFlags.getPremiumCards();
    }

    // Partner apps and their ad-free days

    public static String getOfferNames() {
        // A single string naming the partner apps; the per-app day counts follow.
        return RemoteConfigFlags.getOfferApps();
    }

    /**
     * Despite their names, these five return int day counts: the ad-free days that
     * RemoteConfigFlags holds for Fc, Media, Office, Qpdf and Translator, in that order.
     */
    public static int isTrialActive2() {
        return RemoteConfigFlags.getAdFreeDaysFc();
    }

    public static int isAdsEnabled2() {
        return RemoteConfigFlags.getAdFreeDaysMedia();
    }

    public static int isLoggedIn2() {
        return RemoteConfigFlags.getAdFreeDaysOffice();
    }

    public static int isLegacyMode() {
        return RemoteConfigFlags.getAdFreeDaysQpdf();
    }

    public static int getRetentionDays() {
        return RemoteConfigFlags.getAdFreeDaysTranslator();
    }

    // Popups between articles: the article count before each kind first shows

    public static int getInterstitialLimit() {
        return RemoteConfigFlags.getArticleInterstitialFirst();
    }

    public static int getArticleDownloadFirst() {
        return RemoteConfigFlags.getArticleDownloadFirst();
    }

    public static int getGoPremiumValue() {
        return RemoteConfigFlags.getArticleGoPremiumFirst();
    }

    public static int getLicenseValue() {
        return RemoteConfigFlags.getArticleLicenseFirst();
    }

    public static int getRemoveAdsValue() {
        return RemoteConfigFlags.getArticleRemoveAdsFirst();
    }

    public static int getOfferAppValue() {
        return RemoteConfigFlags.getArticleOfferAppFirst();
    }

    public static int getRateType() {
        return RemoteConfigFlags.getArticleRateFirst();
    }

    /**
     * The popup kinds come as one string and the interval between popups as an int; parsing and
     * units are up to the caller.
     */
    public static String getCommercialTypeName() {
        return RemoteConfigFlags.getArticlePopupTypes();
    }

    public static int getCommercialInterval() {
        return RemoteConfigFlags.getArticlePopupInterval();
    }

    // Offers on start

    public static boolean isRemoveAdsEnabled() {
        return RemoteConfigFlags.isOnStartRemoveAdsEnabled();
    }

    public static boolean isOfferEnabled() {
        return RemoteConfigFlags.isOnStartOfferApp();
    }

    public static boolean isCommercialEnabled() {
        return RemoteConfigFlags.isOnStartBuyScreenEnabled();
    }

    /** Which dictionaries get the remove-ads offer. */
    public static String getDictsWithRemoveAds() {
        return RemoteConfigFlags.getDictsWithRemoveAds();
    }

    public static boolean isUserNotSpend() {
        return RemoteConfigFlags.isUserNotSpend();
    }

    // Products: the store's SKU ids

    public static int getYearlySaving(Context context) {
        return RemoteConfigFlags.getYearlySaving();
    }

    public static String getWeeklyPrice(Context context) {
        return RemoteConfigFlags.getSubscriptionWeekly();
    }

    public static String getMonthlyPrice(Context context) {
        return RemoteConfigFlags.getSubscriptionMonthly();
    }

    public static String getYearlyPrice(Context context) {
        return RemoteConfigFlags.getSubscriptionYearly();
    }

    public static String getYearlyPromoPrice(Context context) {
        return RemoteConfigFlags.getSubscriptionYearlyPromo();
    }

    public static String getOneTimePrice() {
        return RemoteConfigFlags.getInappOneTime();
    }

    public static String getOneTimePromoPrice() {
        return RemoteConfigFlags.getInappOneTimePromo();
    }

    /** The interval, in days, of the subscription prompt days. */
    public static int getSpecialOfferInterval() {
        return RemoteConfigFlags.getSpecialOfferInterval();
    }

    /** Free words a day: one count before the change day, another from it on. */
    public static int getNoAdsCount() {
        // Uses a strict less-than: with current day 100 and change day 100 the after-change count
        // applies, while day 99 still gets the before count. Both sides are read on every call, so
        // the answer switches on the change day without a restart.
        return DeviceInfo.getCurrentDay() < RemoteConfigFlags.getArticleChangeDay()
                ? RemoteConfigFlags.getFreeWordsBeforeChangeDay()
                : RemoteConfigFlags.getFreeWordsAfterChangeDay();
    }

    // This build: Google Play, no beta group, invite link or extra menus

    public static Distributor getStore() {
        // Fixed to Google Play; getFlavor delegates here, so changing this changes both.
        return Distributor.gplay;
    }

    public static Distributor getFlavor() {
        return getStore();
    }

    public static boolean isBetaGroupEnabled(Context context) {
        // No beta group in this build, whatever the context.
        return false;
    }

    public static String getShareUrl(Activity activity) {
        // Built from the running package name, so each build variant's id gets its own store
        // listing address.
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    /** Null hides the invite card. */
    public static String getInviteLink() {
        return null;
    }

    /**
     * The home menu, the more-dictionaries entry and the special edition are all off in this
     * build.
     */
    public static boolean hasHomeMenu() {
        return false;
    }

    public static boolean showMoreDictionaries() {
        return false;
    }

    public static boolean isSpecialEdition() {
        return false;
    }

    /** The screen that the launcher's voice search opens. */
    public static Class<?> getVoiceSearchClass() {
        return SpeechSearchActivity.class;
    }

    /** The ad-free period, in days, that a partner app's promo offers. */
    public static int getPeriodInDays() {
        // Fixed here rather than read remotely, unlike the partner day counts above.
        return 7;
    }
}
