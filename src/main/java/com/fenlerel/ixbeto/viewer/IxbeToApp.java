/*
 * Holds the application-wide logic for a dictionary app that ships as many editions, told apart
 * mostly by the package name: most static tests match a fixed package prefix or a substring, and
 * theme, ad, promo, trial and title choices are built from them. Premium state combines a purchase
 * or billing-readiness check with a licence-or-intro check, and the upgrade and trial tests build
 * on that result. It also drives a tap-to-translate service and a text-processing activity,
 * starting, showing, hiding or stopping them by intent according to OS level, overlay permission
 * and stored switches. As the Application, initCore runs one-time set-up in a fixed order,
 * createDataStore lazily builds one shared login handler, and the resume and pause callbacks keep
 * SearchManager pointed at the current activity. Static state is shared across callers: a
 * foreground flag, a cached symbol font and the default-app-name flag.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.libs.ixbeto.ttt.TTTService;

import app.ads2.AppOpenManager;
import app.billing.BillingManager;
import util.debug.DebugLog;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;
import app.metrics.PurchaseInfo;
import app.ui.GmsExceptionFilter;
import app.ui.SingletonInstance;
import config.AppConfig;
import app.ui2.AnalyticsReporter;
import dictionary.FileSystemCache;
import helpers.BoolFlags;
import install.IntroPrefs;
import analytics.attribution.ResourceLoader;
import logging.FeatureFlags;
import login.DefaultLogin;
import login.LoginConfig;
import login.LoginHandler;
import login.LoginUtils;
import dict.search.SearchPrefs;
import ixbeto.IxbeToIntegration;
import ixbeto.AppInfoProvider;
import ixbeto.NetworkState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IxbeToApp extends BaseApplication {

    /**
     * Set once in initCore; it reads false before that runs.
     */
    public static boolean isDefaultAppName;

    /**
     * Changed only through markForeground and markBackground, so it reflects what callers report
     * rather than the system's view, which isAppInForegroundProcess asks for instead.
     */
    private static boolean appInForeground;

    /**
     * Built on the first createDataStore call and then reused for the life of the application
     * object.
     */
    private LoginHandler login;

    /**
     * Installed as the process-wide default uncaught exception handler in initCore.
     */
    private GmsExceptionFilter exceptionHandler;

    /**
     * Null until initCore runs; read through getAppOpenManager.
     */
    private AppOpenManager appOpenManager;

    /**
     * Cache for getSymbolTypeface, loaded on first request and kept for the rest of the process.
     */
    protected static Typeface symbolTypeface;

    /**
     * Substring test: the marker may match anywhere in the package name, not only after the
     * embedded prefix, and a null context throws here, unlike the prefix tests that check for
     * null.
     */
    public static boolean isSpanishEdition(Context context) {
        return context.getPackageName().contains("oxford.spanish");
    }

    public static boolean isOxfordUrduEdition(Context context) {
        return context.getPackageName().contains("oxford.oxfordurdu");
    }

    /**
     * Returns true when the package manager finds info for the name and false when it throws
     * NameNotFoundException; flag 0 asks for no extra details.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public interface FragmentCallback {
        void onFragmentResult(Fragment fragment, String result);
    }

    public interface Refreshable {
        void refresh();
    }

    public static boolean isPonsEdition(Context context) {
        return isEmbeddedEdition(context, "pons");
    }

    public static void markBackground() {
        appInForeground = false;
    }

    /**
     * Test the package name of the application to see if it is the
     * embedded edition.
     *
     * @param context   application context to test against
     * @return          returns true if the application is an embedded edition
     */
    public static boolean isEmbeddedEdition(Context context, String company)
    {
        // Matching is by prefix. For example, company "oxford" matches
        // "com.fenlerel.ixbeto.embedded.wireless.oxford.spanish". A null context gives false.
        return context != null && context.getPackageName().startsWith("com.fenlerel.ixbeto.embedded.wireless." + company);
    }

    public static void markForeground() {
        appInForeground = true;
    }

    /**
     * Check to see if the application is a premium version.
     *
     * @param context   application context to check against
     * @return          returns true if the application is a premium version
     */
    public static boolean isPremiumVersion(Context context)
    {
        // A purchase or billing readiness is enough on its own; a subscription counts only outside
        // the edition that isWordNetEdition accepts. Example: subscribed with nothing purchased in
        // that edition gives false.
        return hasPremiumAccess(context)
                || (isSubscribed(context) && !isWordNetEdition(context));
    }

    public static boolean isUpgradeNeeded(Context context){
        // True for any non-premium user, and also for the plus edition when premium comes only
        // from a subscription. Example: plus edition, subscribed, nothing purchased:
        // isPremiumVersion is true but hasPremiumAccess is false, so an upgrade is still needed.
        return !isPremiumVersion(context)
                || (isAmericanHeritagePlus(context) && !hasPremiumAccess(context));
    }

    public static boolean hasPremiumAccess(Context context){
        // Either a recorded in-app purchase or BillingManager.isReady is enough; the second check
        // takes no context.
        return AnalyticsReporter.isInAppPurchased(context) || BillingManager.isReady();
    }

    public static AppOpenManager getAppOpenManager(@NonNull Context context) {
        // The application context must be an IxbeToApp, or the cast throws. The value is null
        // until initCore has created the manager.
        IxbeToApp app = (IxbeToApp) context.getApplicationContext();
        return app.appOpenManager;
    }

    /**
     * Check the license of the current dictionary when it requires one,
     * otherwise fall back to the stored edition state.
     **/
    public static boolean isSubscribed(Context context)
    {
        // Read first, but used only when no licence is required or no SearchManager instance
        // exists.
        boolean currentEditionSubscribed = IntroPrefs.isIntroShown(context);

        SearchManager manager = SearchManager.getInstance(context);
        // A null manager skips the licence check entirely and falls back to the stored flag.
        if (manager != null) {
            if (manager.isLicenseRequired()) {
                LicenseManager lm = LicenseManager.getInstance(context);
                // With a licence required, the permit check decides alone; the stored flag is
                // ignored even when it is true.
                return lm.isPermitted(manager.getPermitCodeA(), manager.getPermitCodeB());
            }
        }

        return currentEditionSubscribed;
    }

    /**
     * Get the preferences for billing.
     *
     * @param context   application / activity context
     * @return          returns the shared preferences.
     */
    public static SharedPreferences getBillingPreferences(Context context)
    {
        // Each kind of stored data has its own private preferences file, named from the class name
        // plus a suffix, so clearing one file leaves the others alone.
        return context.getSharedPreferences(
                "com.fenlerel.ixbeto.viewer.IxbeToApp#billing",
                Context.MODE_PRIVATE);
    }

    public static boolean isOxfordFamily(Context context) {
        // The null check guards the substring tests that follow, which would throw on a null
        // context.
        return context != null && (isOxfordEnglishEdition(context) || isWordNetEdition(context) || isOxfordFrenchEdition(context) || isSpanishEdition(context) || isOxfordThesaurusEdition(context));
    }

    public static boolean isTabletLayout(Context context){
        return context.getResources().getBoolean(R.bool.c);
    }

    public static SharedPreferences getBookmarkPreferences(Context context)
    {
        return context.getSharedPreferences(
                "com.fenlerel.ixbeto.viewer.IxbeToApp#bookmarks",
                Context.MODE_PRIVATE);
    }

    public static boolean isWebsterEdition(Context context)
    {
        return isEmbeddedEdition(context, "webster");
    }

    public static Typeface getSymbolTypeface(Context context)
    {
        // Lazy load without locking: the first caller's context supplies the assets, and later
        // calls ignore their context and reuse the cached font.
        if (symbolTypeface == null) {
            symbolTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
        }
        return symbolTypeface;
    }

    public static boolean isWordNetEdition(Context context)
    {
        return isEmbeddedEdition(context, "wordnet");
    }

    /**
     * Get the last open dictionary name for the search manager.
     * If no dictionary last open default to the first.  This
     * code also checks to see if the dictionary has changed
     * over time, such as user collection and said dictionary
     * none longer existing.
     *
     * @param context       application or activity context
     * @return              return the name of the dictionary
     */
    public static String getLastOpenDictName(Context context)
    {
        // Get the (configured) dictionary
        SearchManager manager = SearchManager.getInstance(context);
        // With no dictionaries there is nothing to open or fall back to, so null is returned
        // before the stored key is even read.
        DictionaryInfo[] dicts = manager.getDictionaries();
        if ((dicts == null) || (dicts.length == 0)) {
            return null;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when nothing has been stored yet.
        String defaultKey = settings.getString("LastOpenDict", null);

        boolean found = false;
        // Linear search by key; a null stored key never equals a dictionary key, so found stays
        // false.
        for (int i = 0; i < dicts.length; i++) {
            if (dicts[i].getKey().equals(defaultKey)) {
                found = true;
                break;
            }
        }

        // Clean-up runs only when a key was stored and no longer matches any dictionary: the stale
        // preference is dropped and the directory SearchManager reports as last open is deleted
        // from disk.
        if (!found && defaultKey != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("LastOpenDict");
            // commit writes synchronously, so the removal is stored before the directory is
            // deleted.
            editor.commit();

            String path = manager.getLastOpenDict();
            if (path != null) {
                FileSystemCache.deleteDirectory(path);
            }
        }

        // Both a missing and a stale key end here. Example: dictionaries keyed k1 and k2 with
        // stored key k9 give removal of k9, deletion of the old directory, and k1 as the result.
        if (!found) {
            defaultKey = dicts[0].getKey();
        }

        return defaultKey;
    }

    /**
     * Check to see if we need to show the premium promo.
     *
     * @param context   application / activity context
     * @param trialRemain number of trial days remaining
     * @return              return true if we show the promo
     */
    public static boolean shouldShowPromo(Context context, int trialRemain) {
        // All three conditions must hold; a trialRemain of zero or below counts as an expired
        // trial.
        return SearchManager.getInstance(context).hasUserDictionaries() && isWordNetEdition(context) && trialRemain <= 0;
    }

    private static void disableComponent(PackageManager pm, ComponentName component) {
        // DONT_KILL_APP applies the component change without killing the running app process;
        // enableComponent uses the same flag.
        pm.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static SharedPreferences getDirtyBookmarkPreferences(Context context)
    {
        return context.getSharedPreferences(
                "com.fenlerel.ixbeto.viewer.IxbeToApp#bookmarks.dirty",
                Context.MODE_PRIVATE);
    }

    private static void enableComponent(PackageManager pm, ComponentName component) {
        pm.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static SharedPreferences getHistoryPreferences(Context context)
    {
        return context.getSharedPreferences(
                "com.fenlerel.ixbeto.viewer.IxbeToApp#history",
                Context.MODE_PRIVATE);
    }

    private static void updateProcessTextActivity(Context context, String packageName, boolean isPremium) {
        // Enable ProcessTextActivity only when allowed, otherwise keep it disabled.
        String ownPackageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ComponentName activity = new ComponentName(ownPackageName, "com.fenlerel.ixbeto.viewer.ActionProcessTextActivity");
        // updateTttService always passes this app's own package and true, so from there only
        // BoolFlags.isFlagB decides the outcome.
        boolean same = ownPackageName.equals(packageName);

        if (isPremium && same && BoolFlags.isFlagB(context)) {
            // Enabling happens only from an explicitly disabled state; a component still in its
            // default state keeps its manifest setting in this branch.
            if (pm.getComponentEnabledSetting(activity) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                enableComponent(pm, activity);
            }
        } else if (pm.getComponentEnabledSetting(activity) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            // Any state other than explicitly disabled, including the default state, is turned
            // into disabled.
            disableComponent(pm, activity);
        }
    }

    /**
     * Casts the application context, so it throws if the app is not an IxbeToApp; the handler is
     * created and started only on the first call.
     */
    public static LoginHandler getLogin(@NonNull Context ctx) {
        IxbeToApp app = (IxbeToApp) ctx.getApplicationContext();
        return app.createDataStore();
    }

    public static void setWebViewDataDirectorySuffix() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Below API 28 nothing happens. The platform accepts a suffix only before the first
            // WebView is created in the process; initCore calls this before the ad manager is
            // built.
            WebView.setDataDirectorySuffix("ad_cache_ttt");
        }
    }

    public static String getEditionName(Context context) {

        // A null context gives a null key, and formatEditionName passes null through unchanged.
        String edition = getEditionFromPackage(context);

        edition = formatEditionName(edition);
        return edition;
    }

    public static String formatEditionName(String name) {
        // Unknown keys and null come back unchanged, since each comparison calls equals on the
        // literal. Example: "abc" returns "abc".
        String edition = name;
        if ("catalana".equals(name)) edition = "Catalana";
        else if ("collins".equals(name)) edition = "Collins";
        else if ("elsevier".equals(name)) edition = "Elsevier";
        else if ("houghtonmifflinharcourt".equals(name)) edition = "HoughtonMifflinHarcourt";
        else if ("ileksyka".equals(name)) edition = "iLeksyka";
        else if ("kernerman".equals(name)) edition = "Kernerman";
        else if ("lippincott".equals(name)) edition = "Lippincott";
        else if ("mcgrawhill".equals(name)) edition = "McGrawHill";
        else if ("oxford".equals(name)) edition = "Oxford";
        else if ("pons".equals(name)) edition = "Pons";
        else if ("vox".equals(name)) edition = "VOX";
        else if ("webster".equals(name)) edition = "Webster";
        else if ("wordnet".equals(name)) edition = "WordNet";
        return edition;
    }

    public static String getMediaMountPath() {
        // Fixed path; null when it is missing or is a file rather than a directory.
        File f = new File("/mnt/media");
        if (f.exists()) {
            if (f.isDirectory()) {
                return "/mnt/media";
            }
        }
        return null;
    }

    public static boolean isCollinsAudioEdition(Context context) {
        return isCollinsAudioPackage(context.getPackageName());
    }

    public static boolean isCollinsAudioPackage(String packageName) {
        // Takes a bare package string, so callers can test packages other than this app's own.
        return packageName.startsWith("com.fenlerel.ixbeto.embedded.wireless.collins.audiomlt");
    }

    /**
     * Check whether the TTT (Tap To Translate) feature is available for this edition.
     *
     * @param ctx   application / activity context
     * @return      returns true if the TTT service is available
     */
    public static boolean isTttAvailable(Context ctx) {
        // Because && binds tighter than ||, this reads as: the audio test, or the edition test
        // together with its three negated tests, or the last test alone. The last test is not
        // subject to the negations.
        return (isCollinsAudioEdition(ctx) ||
                (isOxfordEdition(ctx) &&
                        !isOxfordUrduEdition(ctx) &&
                        !isWordNetEdition(ctx) &&
                        !isOxfordHindiEdition(ctx) ||
                        isOxfordConciseEdition(ctx)
                ));
    }

    public static boolean isAdEnabled(Context ctx) {
        // Ads need one edition and a non-tablet layout; the analytics, remote-config and
        // trial-remove-ads tests are all defined through this one.
        return isOxfordEnglishEdition(ctx) && !isTabletLayout(ctx);
    }

    public static boolean isMiniBulgarianEdition(Context context) {
        return context != null && context.getPackageName().startsWith("com.fenlerel.ixbeto.embedded.wireless.oxford.minibulgarian");
    }

    public static boolean isCollinsFreemium(Context context) {
        return context != null && context.getPackageName().startsWith("com.fenlerel.ixbeto.embedded.wireless.collins.englishfreemium");
    }

    public static boolean isOxfordEdition(Context context) {
        // Terms are evaluated left to right and stop at the first true one, so SearchManager is
        // consulted only when the earlier package tests fail, and its user-dictionary check
        // narrows only the term beside it.
        return isOxfordEnglishEdition(context) || isCollinsFreemium(context) || isMiniBulgarianEdition(context) || isAmericanHeritageFree(context) || ((!SearchManager.getInstance(context).hasUserDictionaries() && isWordNetEdition(context)) || isOxfordUrduEdition(context) || isOxfordHindiEdition(context));
    }

    public static boolean isOxfordHindiEdition(Context context) {
        return context.getPackageName().contains("oxford.hindi");

    }

    public static boolean isHindiInstalled(Context context) {
        // Checks a fixed package, independent of which edition is running.
        return isPackageInstalled(context, "com.fenlerel.ixbeto.embedded.wireless.oxford.hindi");

    }

    public static boolean isAmericanHeritagePlus(Context context) {
        return context != null && context.getPackageName().startsWith("com.fenlerel.ixbeto.embedded.wireless.houghtonmifflinharcourt.americanheritagedictionaryplus");
    }

    public static boolean isAmericanHeritageFree(Context context) {
        return context != null && context.getPackageName().startsWith("com.fenlerel.ixbeto.embedded.wireless.houghtonmifflinharcourt.americanheritagedictionaryfree");
    }

    public static boolean isHoughtonEdition(Context context) {
        return isEmbeddedEdition(context, "houghtonmifflinharcourt");
    }

    public static boolean isOxfordEnglishEdition(Context context) {
        return context.getPackageName().contains("oxford.dictionaryofenglish");
    }

    public static boolean isOxfordThesaurusEdition(Context context) {
        return context.getPackageName().contains("oxford.dictofengandconcthes");
    }

    public static boolean isOxfordPublisher(Context context) {
        return isEmbeddedEdition(context, "oxford");
    }

    public static boolean isOxfordConciseEdition(Context context) {
        return context.getPackageName().contains("oxford.conciseenglish");
    }

    public static boolean isOxfordFrenchEdition(Context context) {
        return context.getPackageName().contains("oxford.french");
    }

    public static boolean isElsevierEdition(Context context) {
        return isEmbeddedEdition(context, "elsevier");
    }

    public static boolean isCollinsEdition(Context context) {
        return isEmbeddedEdition(context, "collins");
    }

    public static boolean isMcGrawHillEdition(Context context) {
        return isEmbeddedEdition(context, "mcgrawhill");
    }

    // Other names the callers use for the tests above.
    public static boolean isPremium(Context context) {
        return isPremiumVersion(context);
    }

    public static boolean isPurchased(Context context) {
        return hasPremiumAccess(context);
    }

    public static boolean isFullVersion(Context context) {
        return isPremiumVersion(context);
    }

    public static boolean isFreeVersion(Context context) {
        return !isPremiumVersion(context);
    }

    public static boolean isHindiEdition(Context context) {
        return isOxfordHindiEdition(context);
    }

    public static boolean isThesaurusEdition(Context context) {
        return isOxfordThesaurusEdition(context);
    }

    public static boolean isEnglishEdition(Context context) {
        return isOxfordEnglishEdition(context);
    }

    public static boolean isPlusEdition(Context context) {
        return isAmericanHeritagePlus(context);
    }

    public static boolean isFreemiumEdition(Context context) {
        return isCollinsFreemium(context);
    }

    public static boolean isFreeEdition(Context context) {
        return isAmericanHeritageFree(context);
    }

    public static boolean isAdFreeEdition(Context context) {
        return !isAdEnabled(context);
    }

    public static boolean isAnalyticsEnabled(Context context) {
        return isAdEnabled(context);
    }

    public static String getCurrentDictName(Context context) {
        return getEditionFromPackage(context);
    }

    public static String getAppName(Context context) {
        return getEditionName(context);
    }

    public static Spanned getAppTitle(Context context) {
        return getEditionTitle(context);
    }

    public static String getReferrerSource(Context context) {
        return getEditionFromPackage(context);
    }

    /** The part of the package name before the edition's own name. */
    public static String getUrlPrefix(Context context) {
        return "com.fenlerel.ixbeto.embedded.wireless." + getEditionFromPackage(context);
    }

    /** No edition of this build comes pre-activated: the licence is always checked. */
    public static boolean isPreactivated(Context context) {
        return false;
    }

    // The Hindi card and the translator card belong to the English dictionary's editions.
    public static boolean isHindiPromoAllowed(Context context) {
        return isOxfordEnglishEdition(context);
    }

    public static boolean isTranslatorSourceEdition(Context context) {
        return isOxfordEnglishEdition(context);
    }

    public static boolean isTranslatorTargetEdition(Context context) {
        return isSpanishEdition(context) || isOxfordFrenchEdition(context);
    }

    public static boolean isReducedHeightEdition(Context context) {
        return isLimitedEdition(context);
    }

    public static boolean useAlternateRateTitle(Context context) {
        return isOxfordFamily(context);
    }

    // The theme of each publisher's editions (ThemeActivity.getThemeName).
    public static boolean isBlueLightEdition(Context context) {
        return isOxfordPublisher(context);
    }

    public static boolean isBlueDarkEdition(Context context) {
        return isWordNetEdition(context);
    }

    public static boolean isOrangeEdition(Context context) {
        return isCollinsEdition(context);
    }

    public static boolean isRedEdition(Context context) {
        return isWebsterEdition(context);
    }

    public static boolean isAltBlueLightEdition(Context context) {
        return isHoughtonEdition(context) || isElsevierEdition(context);
    }

    public static boolean isAltOrangeEdition(Context context) {
        return isMcGrawHillEdition(context);
    }

    public static boolean isAltRedEdition(Context context) {
        return isPonsEdition(context);
    }

    // The editions with ads take their offers from the remote configuration.
    public static boolean isRemoteConfigEdition(Context context) {
        return isAdEnabled(context);
    }

    public static boolean useRemoteConfig(Context context) {
        return isRemoteConfigEdition(context);
    }

    /** A publisher's edition made for it, which offers no other apps. */
    public static boolean isPartnerEdition(Context context) {
        return !isOxfordPublisher(context);
    }

    public static boolean canShowPromo(Context context) {
        return !isPremiumVersion(context);
    }

    /** Licensed by the permit codes (a subscription) rather than bought once. */
    public static boolean isSubscriptionMode(Context context) {
        return SearchManager.getInstance(context).isLicenseRequired();
    }

    public static boolean isBetterTrialRemoveAds(Context context) {
        return isAdEnabled(context);
    }

    public static boolean isTrialEnabled(Context context) {
        return SearchManager.getInstance(context).isTrialAllowed();
    }

    public static boolean isTrialStarted(Context context) {
        // A trial counts as started once the first-run flag is no longer set.
        return !IntroPrefs.isFirstRun(context);
    }

    /** For components that may run before Application.onCreate. */
    public static void ensureInitialized(Context context) {
        BaseApplication.initialize(context);
    }


    public static boolean isEligibleForTrial(Context context) {
        boolean trialAllowed = SearchManager.getInstance(context).isTrialAllowed();

        // Only applies when the dictionary does not allow a trial and this is not American Heritage Plus.
        if (!trialAllowed && !isAmericanHeritagePlus(context)) {
            LicenseManager lm = LicenseManager.getInstance(context);

            // Without registration data the method returns false whatever the trial days are.
            if (SearchManager.getInstance(context).getRegistrationData() != null) {
                int trialDays = lm.getTrialDays();

                // && binds tighter than ||, so this passes when the user is not premium and has no
                // trial days left, or whenever shouldShowPromo holds. Example: not premium with 0
                // days gives true; premium with 5 days asks shouldShowPromo, which returns false
                // because it needs 0 or fewer days.
                if (!isPremiumVersion(context) && trialDays <= 0 || shouldShowPromo(context, trialDays)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isClearDataEnabled(Context context) {
        // The key defaults to true when absent, but initDefaultPreferences stores false on first
        // start, so after initCore the value seen is false until something else writes it.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        //noinspection UnnecessaryLocalVariable
        boolean isClearDataEnabled = settings.getBoolean("clear-data", true);
        return isClearDataEnabled;
    }

    public static void updateTttService(Context ctx) {

        int buildSDK = Build.VERSION.SDK_INT;

        if (buildSDK >= Build.VERSION_CODES.Q) {
            // From API 29 on, missing overlay permission switches the stored preference off, and
            // the next check then turns that into a stop.
            if (!Settings.canDrawOverlays(ctx)) {
                SearchPrefs.setEnabled(ctx, false);
            }
        }

        // Either the stored switch or the flag being off stops the service; stopService does
        // nothing and returns false when the service is not running.
        if (!SearchPrefs.isEnabled(ctx) || !BoolFlags.isFlagB(ctx)) {
            stopTttService(ctx);
        } else {
            // Start only when not already running; on API 29 and up the bubble is also shown right
            // away, but only while the process is not in the foreground.
            if (!isServiceRunning(ctx, TTTService.class)) {
                startTttService(ctx);
                if (buildSDK >= Build.VERSION_CODES.Q) {
                    if (!isAppInForegroundProcess()) {
                        showTttService(ctx);
                    }
                }
            }
        }

        // Runs on every path, so the text-processing activity follows the same flag even when the
        // service was just stopped.
        updateProcessTextActivity(ctx, ctx.getPackageName(), true);
    }

    /**
     * Start the Tap To Translate service.
     */
    public static void startTttService(Context ctx) {
        // The extra carries the main activity's class name for the service to use.
        Intent intent = new Intent("com.fenlerel.ixbeto.intent.action.TTT_START", null, ctx, TTTService.class);
        intent.putExtra("EXTRA_TTT_ACTION_CLASS", MainActivity.class.getName());
        // From API 26, starting through startForegroundService obliges the service to call
        // startForeground shortly afterwards, or the system stops it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ctx.startService(intent);
        } else {
            ctx.startForegroundService(intent);
        }
    }

    public static void showTttService(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isServiceRunning(ctx, TTTService.class)) {
                // Shown only when the service is running, allowed, enabled and set to show the
                // circle; every check must pass.
                if (SearchPrefs.isAllowed(ctx) && SearchPrefs.isEnabled(ctx)) {
                    if (SearchPrefs.isCircleVisible(ctx)) {
                        Intent intent = new Intent("com.fenlerel.ixbeto.intent.action.TTT_SHOW", null, ctx, TTTService.class);
                        ctx.startService(intent);
                    }
                }
            }
        }
    }

    public static void hideTttService(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent("com.fenlerel.ixbeto.intent.action.TTT_HIDE", null, ctx, TTTService.class);
            // The hide request is sent only while the process is foreground or visible; otherwise
            // nothing is sent.
            if (isAppInForegroundProcess()) {
                ctx.startService(intent);
            }
        }
    }

    /**
     * Stop the Tap To Translate service.
     */
    public static void stopTttService(Context ctx) {
        Intent intent = new Intent("com.fenlerel.ixbeto.intent.action.TTT_STOP", null, ctx, TTTService.class);
        // stopService picks the service by its component class; the action only labels the intent.
        ctx.stopService(intent);
    }

    /**
     * Get the edition from the application package name.
     *
     * @param context               the application / activity context
     * @return                      the edition or null if the context is null
     */
    public static String getEditionFromPackage(Context context)
    {
        if (context != null) {
            String packageName = context.getPackageName();
            // Only the rest of the package name after "com.fenlerel.ixbeto.embedded.wireless." is
            // kept. For example, "com.fenlerel.ixbeto.embedded.wireless.oxford.spanish" becomes
            // "oxford.spanish" and then "oxford".
            String edition = packageName.substring("com.fenlerel.ixbeto.embedded.wireless.".length());
            int at = edition.indexOf('.');
            // Requiring at > 0 keeps the whole remainder when there is no dot (-1) or the
            // remainder starts with a dot (0).
            if (at > 0) {
                edition = edition.substring(0, at);
            }
            return edition;
        }
        return null;
    }

    public static boolean isFacebookEnabled(Context context) {
        // Same condition as isAdEnabled, checked separately for the SDK set-up in initCore.
        return isOxfordEnglishEdition(context) && !isTabletLayout(context);
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running services for one whose class name matches; Integer.MAX_VALUE asks for
        // the whole list.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isForeground() {
        // False until the first markForeground call.
        return appInForeground;
    }

    public static String getSystemProperty(String propName) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        String line = null;

        try {
            // Runs the platform getprop tool and keeps only the first line of its output.
            Process process = Runtime.getRuntime().exec("getprop " + propName);
            inputStream = process.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 1024);
            // readLine gives null when the tool prints nothing, and that null is what the method
            // returns.
            line = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException ex) {
            // An IOException from starting or reading the process yields null; the finally block
            // still runs before returning.
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    public static boolean isMiuiDevice() {
        // A non-empty value means true; null or empty means false, since TextUtils.isEmpty treats
        // null as empty.
        return TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name")) ? false : true;
    }

    public static boolean isAppInForegroundProcess() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();

        // The system fills in this process's importance; both foreground and visible count as
        // foreground here.
        ActivityManager.getMyMemoryState(myProcess);

        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static boolean isLimitedEdition(Context context){
        // isReducedHeightEdition is defined through this test.
        return isCollinsAudioEdition(context) || isOxfordConciseEdition(context) || isOxfordThesaurusEdition(context);
    }

    public static Spanned getEditionTitle(Context context) {
        Spanned titleHtml;
        // Checks run in order and the first match wins.
        if (isElsevierEdition(context))
            titleHtml = Html.fromHtml("<b>Elsevier Reference</b>");
        else if (isHoughtonEdition(context)) {
            titleHtml = Html.fromHtml("<b>American Heritage</b>");
        } else if (isMcGrawHillEdition(context)) {
            titleHtml = Html.fromHtml("<b>McGrawHill Education</b>");
        } else if (IxbeToApp.isPonsEdition(context)) {
            titleHtml = Html.fromHtml("IxbeTo Dictionary");
        } else if (IxbeToApp.isWebsterEdition(context)) {
            titleHtml = Html.fromHtml("<b>WNW</b> Dictionary");
        } else {
            // Fallback for every other edition. Example: package
            // com.fenlerel.ixbeto.embedded.wireless.abc.def gives key abc, left unchanged by
            // formatEditionName, and the title "<b>abc</b> Dictionary".
            String edition = formatEditionName(IxbeToApp.getEditionFromPackage(context));

            titleHtml = Html.fromHtml("<b>" + edition + "</b> Dictionary");
        }

        return titleHtml;
    }

    public void initDefaultPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Only the first start writes the value, so a later stored choice is never overwritten;
        // apply writes asynchronously.
        if (!settings.contains("clear-data")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("clear-data", false);
            editor.apply();
        }
    }

    @Override
    public PurchaseInfo getAppConfig() {
        // A new provider is built on each call.
        return new AppInfoProvider(this);
    }

    @Override
    @NonNull
    protected LoginHandler createDataStore() {
        boolean created = false;

        // The handler is built once per application object, using the integration config from
        // getPreferences.
        if (login == null) {
            login = LoginUtils.createLogin(true, SingletonInstance.INSTANCE, getPreferences());
            // A DefaultLogin only adds a debug log line; it is still kept, started and returned.
            if (login instanceof DefaultLogin) FeatureFlags.log(Log.DEBUG, "Login", "iLogin is EmptyLogin");
            created = true;
        }

        // onStartLogin runs only right after creation, never on later calls that return the cached
        // handler.
        if (created) {
            login.onStartLogin();
        }
        return login;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        super.onActivityPaused(activity);
        // Cleared on pause, so SearchManager never holds a paused activity; when switching
        // activities the old one pauses before the new one resumes, so the new activity is set
        // last.
        SearchManager.getInstance(this).setActivity(null);
    }

    public static Context toContext(Activity activity) {
        // Plain upcast; the same object is returned.
        return activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        super.onActivityResumed(activity);
        SearchManager.getInstance(this).setActivity(activity);
    }

    @Override
    public LoginConfig getPreferences() {
        // A new config object is built on each call.
        return new IxbeToIntegration();
    }

    @Override
    protected void initCore() {
        // Base set-up runs before any of this class's own steps.
        super.initCore();

        // The network setting follows the same test as ads.
        NetworkState.setMsConnectEnabled(this, isAdEnabled(this));

        // Forces light mode for the whole app on devices that report a value for the property
        // isMiuiDevice reads.
        if (isMiuiDevice())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setWebViewDataDirectorySuffix();

        exceptionHandler = new GmsExceptionFilter();
        // Replaces whatever default handler existed before, including one set during
        // super.initCore.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        // True when the app name resource still holds the unsubstituted placeholder.
        isDefaultAppName = getString(R.string.b)
                .equals("__APP_NAME__");


        DebugLog.setEnabled(false);
        // Must run before anything reads clear-data, or isClearDataEnabled would see its default
        // of true.
        initDefaultPreferences();

        PremiumCardTracker.initialize(this);
        // setPublisher follows initialize and receives the formatted edition name.
        PremiumCardTracker.setPublisher(this, IxbeToApp.getEditionName(this));

        AppConfig.init();

        // hasPremiumAccess consults BillingManager.isReady, so its answer can depend on this
        // set-up.
        BillingManager.setUpBilling(getApplicationContext());

        logAdMobAppId();

        // Created after billing set-up; getAppOpenManager returns null before this line runs.
        appOpenManager = new AppOpenManager(this, null);

        // Attribution set-up runs only for ad-enabled editions.
        if (IxbeToApp.isAdEnabled(this))
            ResourceLoader.init(this, "YOUR_DEV_KEY");

        if(IxbeToApp.isFacebookEnabled(this)) {
            // The SDK is initialized before activateApp and the settings that follow, which all
            // use it; this runs only where isFacebookEnabled holds.
            FacebookSdk.sdkInitialize(this);
            FacebookSdk.setAutoInitEnabled(true);
            AppEventsLogger.activateApp(this);
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        }

    }

    private  void logAdMobAppId() {
        ApplicationInfo app = null;
        try {
            app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data entries; the resulting
            // NullPointerException is caught below and its trace printed.
            Bundle bundle = app.metaData;
            String myApiKey = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
            Log.e("APPLICATION_ID_ADMOB", myApiKey);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * This and the remaining lifecycle callbacks only pass through to BaseApplication.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        super.onActivityCreated(activity, bundle);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        super.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        super.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        super.onActivitySaveInstanceState(activity, bundle);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        super.onActivityDestroyed(activity);
    }
}
