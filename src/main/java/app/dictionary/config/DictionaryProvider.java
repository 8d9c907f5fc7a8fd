/*
 * Builds the list of available dictionaries from the app's own "dictionary" XML resource and,
 * while parsing it, fills in app-wide settings: ad unit ids, in-app purchase ids, trial days, the
 * contents flag and an optional product configuration. It also supplies the engine base class with
 * readers, decoders, searches, presenters and a renderer. loadDictionaries drives the parse, and
 * many getters call getDictionaries() before reading a field, because those fields are set only
 * inside parseDictionaryXml. Reader callbacks (onFinished, reportFailure, handleAbort) are
 * reposted through a main-looper Handler, so the base-class handling runs on the main thread and
 * not on the thread that raised them.
 */
package app.dictionary.config;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.codec.ArticleLayout;
import app.codec2.BlockMissingException;
import app.codec2.DefaultStreamDecoder;
import app.codec2.ResourceException;
import app.codec2.SeekableSource;
import app.codec2.StreamDecoder;
import app.promo.ExtractState;
import app.errors.ParseException2;
import app.render.impl.AdStatistics;
import app.render.impl.OptionsFactory;
import app.render.impl.PresenterFactory;
import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import dictionary.FileSystemCache;
import dictionary.ReadOnlyCache;
import dictionary.RemoteDictionary;
import helpers.TrialDays;
import net.dalravik.WavDownloader;
import search.SearchOptions;
import search.SearchPresenter;
import search.SearchRenderer;
import search.TextSearch;
import text.decode.ParserFactory;
import text.decode.ParserFactoryImpl;
import text.decode.TagHandler;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DictionaryProvider extends EngineBase {
    /**
     * Application context taken in the constructor. It is used to reach package resources, the
     * trial-day lookup and the premium-version check.
     */
    Context appContext;
    /**
     * Receives errors from reportError, for example when loadDictionaries fails. It must be
     * non-null, because reportError calls it without a check.
     */
    ErrorListener errorListener;
    /**
     * Bound to the main looper in the constructor. onFinished, reportFailure and handleAbort post
     * their work here.
     */
    Handler handler;

    /**
     * Callback that reportError uses to deliver errors synchronously, on the thread that raised
     * them.
     */
    public interface ErrorListener {
        void reportFailure(Throwable error);
    }

    /** Where the dictionary starts: a page and an entry offset on it. */
    public static class StartPosition {
        private final int page;
        private final int offset;

        public StartPosition(int page, int offset) {
            this.page = page;
            this.offset = offset;
        }

        public int getPage() {
            return page;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Product and site ids read from the root tag. One is built only when product-id is present
     * and non-negative; siteId stays -1 when the site-id attribute is absent.
     */
    public static class ProductConfig {
        int productId;
        int siteId;

        public ProductConfig(int productId, int siteId) {
            this.productId = productId;
            this.siteId = siteId;
        }

        public int getProductId() {
            return this.productId;
        }

        public int getSiteId() {
            return this.siteId;
        }
    }

    /**
     * Created once in the constructor and returned by createDecoder on every call, so all callers
     * share this one factory.
     */
    ParserFactory sourceFactory;
    /**
     * Null until initCacheDir or setCachePath runs. openReader and deleteCachedFiles join it with
     * "/" and a dictionary key, so it must be set before either is used.
     */
    String cachePath = null;
    /**
     * Cleared only by disable-toc="yes" on the root tag. loadItems checks it against the loaded
     * data.
     */
    boolean tocEnabled = true;
    String adUnitId = null;
    String adUnitIdFacebook = null;
    String interstitialAdUnitId = null;
    String adUnitIdList = null;
    String adUnitIdArticle = null;
    private String adIdAdmobNative, adIdAdmobReward, adIdAdmobOpenApp;
    /**
     * Stays 1 unless the root tag carries a trial-days attribute.
     */
    int trialDays = 1;
    /**
     * Stays -1 unless personal-promo-interval is given.
     */
    private int personalPromoInterval = -1;
    String inAppId = null;
    String inAppPersonalPromo = null;
    String inAppIdYearly = null;
    String inAppIdMonthChargedYearly = null;
    String inAppIdYearly20 = null;
    String inAppIdWeekly = null;
    String inAppIdMonthly = null;
    String inAppIdQuarterly = null;
    String inAppIdYearlyPromo = null;
    String inAppIdMonthlyPromo = null;
    String inAppIdQuarterlyPromo = null;
    String inAppIdMonthChargedYearlyPromo = null;
    String inAppIdYearly20Promo = null;
    String inAppIdTrial = null;
    String inAppIdMonthPromo = null;
    String inAppIdYearly10Promo = null;
    String inAppIdYearlyMonthlyIntroPrice = null;
    String appKey = null;
    /**
     * Set to true as soon as any dictionary tag has a premium-url attribute. Nothing in this class
     * resets it, not even a later parse.
     */
    boolean premium = false;
    String userGuideUrl = "http://www.vendor.example/help/dictionaries/common/android/v5/index.html";
    boolean notificationsEnabled = false;
    AdStatistics adStatistics;
    String homeUrl = null;
    boolean shouldRequestConsentInfo = false;
    boolean shouldApplyDefinedInAppPromo = false;
    /**
     * Replaced on every parse of the root tag. It is null when that tag lacks product-id.
     */
    ProductConfig productConfig = null;

    /**
     * Looks up the xml resource named "dictionary" in srcPackage and parses it into dicts. Any
     * failure while finding the resource, such as an unknown package, is only printed, and dicts
     * is left unchanged. Parse errors do propagate, but the parser is still closed by the finally
     * block.
     */
    private void loadDictionariesFromPackage(String srcPackage, Vector<DictionaryInfo> dicts) throws XmlPullParserException, IOException {
        XmlResourceParser parser = null;
        try {
            Resources res = this.appContext.getPackageManager().getResourcesForApplication(srcPackage);
            int resId = res.getIdentifier("dictionary", "xml", srcPackage);
            // getIdentifier returns 0 when the package has no such resource, and parser then stays
            // null.
            if (resId != 0) {
                parser = res.getXml(resId);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        if (parser != null) {
            new StringBuilder().append("Found resource xml in package ").append(srcPackage);
            try {
                parseDictionaryXml(parser, dicts);
            } finally {
                parser.close();
            }
        }
    }

    /**
     * Walks the pull-parser events until END_DOCUMENT (1), handling START_TAG (2) and END_TAG (3).
     * tagCount is the current nesting depth. For <dictionaries><dictionary/></dictionaries> the
     * depth goes 1, 2, back to 1 and then 0, so depth 1 is always the root and depth 2 a direct
     * child.
     */
    private void parseDictionaryXml(XmlPullParser parser, Vector<DictionaryInfo> dicts) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        int tagCount = 0;
        while (eventType != 1) {
            switch (eventType) {
                case 2:
                    int attrCode;
                    tagCount++;
                    String tagName = parser.getName();
                    int siteId;
                    int productId;
                    // The root element must be named dictionaries; any other name aborts the whole
                    // parse.
                    if (tagCount == 1) {
                        if (!tagName.equals("dictionaries")) {
                            throw new XmlPullParserException("Expected 'dictionaries' tag", parser, null);
                        }
                        // Defaults of -1 mean that a missing product-id produces no ProductConfig
                        // below.
                        siteId = -1;
                        productId = -1;
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attrName = parser.getAttributeName(i);
                            String attrValue = parser.getAttributeValue(i);
                            if (attrName.equals("product-id")) {
                                // Integer.valueOf throws NumberFormatException on a non-numeric
                                // value. Nothing here catches it, so loadDictionaries reports it
                                // and returns null.
                                productId = Integer.valueOf(attrValue).intValue();
                            } else if (attrName.equals("site-id")) {
                                siteId = Integer.valueOf(attrValue).intValue();
                            } else if (attrName.equals("disable-toc")) {
                                if (attrValue.equalsIgnoreCase("yes")) {
                                    this.tocEnabled = false;
                                }
                            } else if (attrName.equals("disable-index")) {
                                if (attrValue.equalsIgnoreCase("yes")) {
                                }
                            } else if (attrName.equals("native-ad-unit-id")) {
                                resolveAdUnitId(attrValue);
                            } else if (attrName.equals("ad-unit-id")) {
                                // The configured id passes through resolveAdUnitId, which can swap
                                // it for a device-specific id.
                                this.adUnitId = resolveAdUnitId(attrValue);
                            } else if (attrName.equals("ad-unit-id-facebook")) {
                                this.adUnitIdFacebook = attrValue;
                            } else if (attrName.equals("interstitial-ad-unit-id")) {
                                this.interstitialAdUnitId = attrValue;
                            } else if (attrName.equals("ad-most-publisher-id") ||
                                    attrName.equals("ad-most-banner-id") ||
                                    attrName.equals("ad-most-intersitial-id") ||
                                    attrName.equals("facebook-interstitial-id")) {
                                // ignored
                            } else if (attrName.equals("ad-unit-id-list")) {
                                this.adUnitIdList = attrValue;
                            } else if (attrName.equals("ad-unit-id-article")) {
                                this.adUnitIdArticle = attrValue;
                            } else if (attrName.equals("ad-id-admob-native")) {
                                this.adIdAdmobNative = attrValue;
                            } else if (attrName.equals("ad-id-admob-reward")) {
                                this.adIdAdmobReward = attrValue;
                            } else if (attrName.equals("ad-id-admob-reward-interstitial")) {
                            } else if (attrName.equals("ad-id-admob-open-app")) {
                                this.adIdAdmobOpenApp = attrValue;
                            } else if (attrName.equals("advertising-url")) {
                                // The advertising-url attribute is rejected outright. The
                                // RuntimeException reaches loadDictionaries, which reports it.
                                throw new RuntimeException("OPS! Use show-ads='yes'");
                            } else if (attrName.equals("word-of-the-day")) {
                                new String(attrValue);
                            } else if (attrName.equals("home")) {
                                this.homeUrl = new String(attrValue);
                            } else if (attrName.equals("should-request-consent-info") && attrValue.equalsIgnoreCase("yes")) {
                                this.shouldRequestConsentInfo = true;
                            } else if (attrName.equals("should-apply-defined-in-app-promo") && attrValue.equalsIgnoreCase("yes")) {
                                this.shouldApplyDefinedInAppPromo = true;
                            } else if ("personal-promo-interval".equals(attrName)) {
                                this.personalPromoInterval = TrialDays.parseIntOrDefault(attrValue);
                            } else if (attrName.equals("trial-days")) {
                                // A NumberFormatException from the trial-days lookup is rethrown
                                // as a RuntimeException with a clearer message, which also ends
                                // the parse.
                                try {
                                    this.trialDays = TrialDays.getTrialDays(this.appContext, attrValue);
                                } catch (NumberFormatException e) {
                                    throw new RuntimeException("OPS! trial-days must be a number");
                                }
                            } else if (!attrName.equals("in-mobi") || !attrValue.equalsIgnoreCase("yes")) {
                                if (attrName.equals("in-app-id")) {
                                    this.inAppId = attrValue;
                                } else if (attrName.equals("in-app-personal-promo")) {
                                    this.inAppPersonalPromo = attrValue;
                                } else if (attrName.equals("app-key")) {
                                    this.appKey = attrValue;
                                } else if (attrName.equals("huawei-app-id") || attrName.equals("huawei-iap-public-key") || attrName.equals("facebook-app-id") || attrName.equals("ad-id-facebook-native")) {
                                    // ignored
                                } else if (attrName.equals("userguide")) {
                                    this.userGuideUrl = attrValue;
                                } else if (attrName.equals("notifications") && attrValue.equalsIgnoreCase("yes")) {
                                    this.notificationsEnabled = true;
                                } else if (attrName.equals("in-app-id-yearly")) {
                                    this.inAppIdYearly = attrValue;
                                } else if (attrName.equals("in-app-id-month-charged-yearly")) {
                                    this.inAppIdMonthChargedYearly = attrValue;
                                } else if (attrName.equals("in-app-id-yearly-20")) {
                                    this.inAppIdYearly20 = attrValue;
                                } else if (attrName.equals("in-app-id-weekly")) {
                                    this.inAppIdWeekly = attrValue;
                                } else if (attrName.equals("in-app-id-monthly")) {
                                    this.inAppIdMonthly = attrValue;
                                } else if (attrName.equals("in-app-id-quarterly")) {
                                    this.inAppIdQuarterly = attrValue;
                                } else if (attrName.equals("in-app-id-yearly-promo")) {
                                    this.inAppIdYearlyPromo = attrValue;
                                } else if (attrName.equals("in-app-id-month-charged-yearly-promo")) {
                                    this.inAppIdMonthChargedYearlyPromo = attrValue;
                                } else if (attrName.equals("in-app-id-yearly-20-promo")) {
                                    this.inAppIdYearly20Promo = attrValue;
                                } else if (attrName.equals("in-app-id-trial")) {
                                    this.inAppIdTrial = attrValue;
                                } else if (attrName.equals("in-app-id-month-promo")) {
                                    this.inAppIdMonthPromo = attrValue;
                                } else if (attrName.equals("in-app-id-yearly-10-promo")) {
                                    this.inAppIdYearly10Promo = attrValue;
                                } else if (attrName.equals("in-app-id-yearly-monthly-intro-price")) {
                                    this.inAppIdYearlyMonthlyIntroPrice = attrValue;
                                } else if (attrName.equals("in-app-id-monthly-promo")) {
                                    this.inAppIdMonthlyPromo = attrValue;
                                } else if (attrName.equals("in-app-id-quarterly-promo")) {
                                    this.inAppIdQuarterlyPromo = attrValue;
                                }
                            }
                        }
                        // Cleared first, so a ProductConfig from an earlier parse does not remain
                        // when this root tag lacks product-id.
                        this.productConfig = null;
                        if (productId >= 0) {
                            this.productConfig = new ProductConfig(productId, siteId);
                        }
                    } else if (tagCount == 2 && tagName.equals("dictionary")) {
                        // Each dictionary tag has its own ids, independent of the root's, and both
                        // default to -1.
                        productId = -1;
                        siteId = -1;
                        String dictName = null;
                        String dictLang = null;
                        String dictUrl = null;
                        String audioServerUri = null;
                        String downloadUrl = null;
                        String premiumUrl = null;
                        String premiumDownloadUrl = null;
                        boolean premiumDB = false;
                        for (attrCode = 0; attrCode < parser.getAttributeCount(); attrCode++) {
                            String attrName = parser.getAttributeName(attrCode);
                            String attrValue = parser.getAttributeValue(attrCode);
                            if (attrName.equals("product-id")) {
                                productId = Integer.valueOf(attrValue).intValue();
                            } else if (attrName.equals("site-id")) {
                                siteId = Integer.valueOf(attrValue).intValue();
                            } else if (attrName.equals("name")) {
                                dictName = attrValue;
                            } else if (attrName.equals("lang")) {
                                dictLang = attrValue;
                            } else if (attrName.equals("url")) {
                                dictUrl = attrValue;
                            } else if (attrName.equals("audio-server-uri")) {
                                audioServerUri = attrValue;
                            } else if (attrName.equals("download-url")) {
                                downloadUrl = attrValue;
                            } else if (attrName.equals("premium-url")) {
                                // A premium-url on any single dictionary also marks the whole
                                // provider as premium.
                                this.premium = true;
                                premiumUrl = attrValue;
                            } else if (attrName.equals("premium-download-url")) {
                                premiumDownloadUrl = attrValue;
                            } else if (attrName.equals("premium-db")) {
                                if (attrValue.equalsIgnoreCase("yes")) {
                                    premiumDB = true;
                                }
                            }
                        }
                        // name and url are required. A missing one throws and ends the parse, so
                        // loadDictionaries returns null instead of a partial list.
                        if (dictName == null) {
                            throw new XmlPullParserException("Expected 'name' attribute", parser, null);
                        } else if (dictUrl == null) {
                            throw new XmlPullParserException("Expected 'url' attribute", parser, null);
                        } else {
                            // Entries are appended in document order. Duplicate names are not
                            // checked for.
                            dicts.add(new DictionaryInfo(dictName, dictLang, productId, siteId, dictUrl, audioServerUri, downloadUrl, premiumUrl, premiumDownloadUrl, premiumDB));
                            break;
                        }
                    }
                    break;
                case 3:
                    tagCount--;
                    break;
                default:
                    break;
            }
            // Advances to the next event. The loop condition stops it at END_DOCUMENT.
            eventType = parser.next();
        }
    }

    /**
     * Unlike getInAppId, this getter does not call getDictionaries first, so it returns null until
     * a parse has already run.
     */
    public String getInAppIdQuarterlyPromo() {
        return this.inAppIdQuarterlyPromo;
    }

    public String getInAppIdTrial() {
        return this.inAppIdTrial;
    }

    public String getInAppIdWeekly() {
        return this.inAppIdWeekly;
    }

    /**
     * A fresh options object comes from OptionsFactory, which closeDictionary resets.
     */
    @Override
    public SearchOptions createOptions() {
        return OptionsFactory.create();
    }

    public String getInAppIdYearly() {
        return this.inAppIdYearly;
    }

    public String getInAppIdYearly20() {
        return this.inAppIdYearly20;
    }

    /**
     * Forwards to the listener directly on the calling thread. reportFailure, by contrast, posts
     * to the main thread.
     */
    @Override
    protected void reportError(Throwable ex) {
        this.errorListener.reportFailure(ex);
    }

    public String getInAppIdYearly20Promo() {
        return this.inAppIdYearly20Promo;
    }

    public String getInAppIdYearlyPromo() {
        return this.inAppIdYearlyPromo;
    }

    public String getInAppIdYearlyMonthlyIntroPrice() {
        return this.inAppIdYearlyMonthlyIntroPrice;
    }

    /**
     * Calls getDictionaries first, because the field is filled only while the dictionary XML is
     * parsed.
     */
    public String getInAppPersonalPromo() {
        getDictionaries();
        return this.inAppPersonalPromo;
    }

    public String getInAppIdYearly10Promo() {
        return this.inAppIdYearly10Promo;
    }

    public String getInterstitialAdUnitId() {
        getDictionaries();
        return this.interstitialAdUnitId;
    }

    public int getPersonalPromoInterval() {
        return this.personalPromoInterval;
    }

    /**
     * Reads the content type from engine, which must already be set by the base class.
     */
    public String getSelectedDictionaryName() {
        return this.engine.getContentType();
    }

    public String getCacheDir() {
        return getCachePath();
    }

    public int getTrialDays() {
        getDictionaries();
        return this.trialDays;
    }

    public String getUserGuideUrl() {
        getDictionaries();
        return this.userGuideUrl;
    }

    /**
     * After the base class loads successfully, a dictionary configured with disable-toc="yes"
     * whose engine still finds a contents position causes a RuntimeException. This keeps the XML
     * setting consistent with the data. The exception is not caught here.
     */
    @Override
    boolean loadItems() throws ParseException2, BlockMissingException, ResourceException, IOException {
        if (super.loadItems()) {
            if (!isTableOfContentsEnabled()) {
                if (this.engine.getContentsPosition(new ExtractState(), new ExtractState())) {
                    throw new RuntimeException("WARNING: Disabled content found");
                }
            }
            return true;
        }
        return false;
    }

    public boolean isNotificationsEnabled() {
        return this.notificationsEnabled;
    }

    public boolean isPremium() {
        return this.premium;
    }

    public boolean isTableOfContentsEnabled() {
        getDictionaries();
        return this.tocEnabled;
    }

    // Sony devices get their own ad unit id
    String resolveAdUnitId(String productionAdUnitId) {
        // The id is replaced only when both the value matches the placeholder (ignoring case) and
        // the device manufacturer matches. Every other input comes back unchanged, and a null
        // argument throws NullPointerException.
        if (productionAdUnitId.equalsIgnoreCase("YOUR_AD_UNIT_ID") && Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            return "YOUR_SONY_AD_UNIT_ID";
        }
        return productionAdUnitId;
    }

    /**
     * Mode 1 selects the internal cache directory and mode 0 external storage; any other mode
     * throws IllegalArgumentException. These are the same values getCacheLocationType returns.
     */
    public void initCacheDir(Context context, int mode) {
        switch (mode) {
            case 1:
                setCachePath(context.getCacheDir().getAbsolutePath());
                return;
            case 0:
                // Tries a visible folder under external storage first and then a hidden
                // dot-prefixed one, each named after the package.
                File extDir = new File(Environment.getExternalStorageDirectory() + "/Vendor Files/" + context.getPackageName());
                if (!extDir.exists()) {
                    extDir = new File(Environment.getExternalStorageDirectory() + "/.Vendor Files/" + context.getPackageName());
                }
                // Falls back to a "cache" folder in the app's external files dir, or else to the
                // current cachePath. If both are unavailable, extDir remains the hidden-folder
                // path, which setCachePath then creates.
                if (!extDir.exists()) {
                    File externalFilesDir = context.getExternalFilesDir(null);
                    if (externalFilesDir != null) {
                        extDir = new File(externalFilesDir, "cache");
                    } else if (getCachePath() != null) {
                        extDir = new File(getCachePath());
                    }
                }
                setCachePath(extDir.getPath());
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Stores the path and creates its directories. A failed mkdirs is ignored, and a null path
     * throws NullPointerException from the File constructor.
     */
    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
        new File(getCachePath()).mkdirs();
    }

    /**
     * Returns 1 only when cachePath exactly equals the internal cache directory's absolute path.
     * It returns 0 otherwise, including when cachePath is null.
     */
    public int getCacheLocationType(Context context) {
        return context.getCacheDir().getAbsolutePath().equals(this.cachePath) ? 1 : 0;
    }

    public boolean isDefinedInAppPromoEnabled() {
        return this.shouldApplyDefinedInAppPromo;
    }

    /**
     * For the open dictionary, busy means its reader has not reached the end. For any other name,
     * a fresh reader is opened with openReader and tested the same way. An unknown name, or any
     * exception while opening, gives false.
     */
    public boolean isDictionaryBusy(String name) {
        DictionaryInfo di;
        if (getCurrentDictionaryName() != null && getCurrentDictionaryName().equals(name)) {
            return !this.reader.isEnd();
        } else {
            di = findDictionary(name);
            if (di == null) {
                return false;
            }
            boolean result;
            try {
                result = openReader(di).isEnd();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return !result;
        }
    }

    public boolean shouldRequestConsentInfo() {
        return this.shouldRequestConsentInfo;
    }

    @Override
    public StreamDecoder decoder() {
        return new DefaultStreamDecoder();
    }

    /**
     * Removes the cached file cachePath/key of each known dictionary. Failed deletions are
     * ignored.
     */
    public void deleteCachedFiles() {
        for (DictionaryInfo info : getDictionaries()) {
            new File(this.cachePath + "/" + info.getKey()).delete();
        }
    }

    @Override
    public void onFinished(SeekableSource reader, Throwable ex) {
        class FinishedTask implements Runnable {
            RemoteDictionary reader;
            Throwable ex;

            public FinishedTask(RemoteDictionary reader, Throwable ex) {
                this.reader = reader;
                this.ex = ex;
            }

            @Override
            public void run() {
                DictionaryProvider.super.onFinished(this.reader, this.ex);
                // The follow-up applies only if the finished reader is still the current one,
                // compared by identity, and it failed. A reader replaced between posting and
                // running is skipped.
                if (this.reader == DictionaryProvider.this.reader && this.ex != null) {
                    BlockMissingException.class.isInstance(this.ex);
                    // A ResourceException on the current reader closes the whole dictionary after
                    // the base class has handled the event.
                    if (ResourceException.class.isInstance(this.ex)) {
                        DictionaryProvider.this.closeDictionary();
                    }
                }
            }
        }

        this.handler.post(new FinishedTask((RemoteDictionary) reader, ex));
    }

    public String getAdUnitId() {
        getDictionaries();
        return this.adUnitId;
    }

    @Override
    public void reportFailure(Throwable ex) {
        class FailureTask implements Runnable {
            Throwable ex;

            FailureTask(Throwable ex) {
                this.ex = ex;
            }

            @Override
            public void run() {
                DictionaryProvider.super.reportFailure(this.ex);
            }
        }

        this.handler.post(new FailureTask(ex));
    }

    public String getAdIdAdmobNative() {
        getDictionaries();
        return this.adIdAdmobNative;
    }

    @Override
    public void handleAbort(Throwable ex) {
        class AbortTask implements Runnable {
            Throwable ex;

            AbortTask(Throwable ex) {
                this.ex = ex;
            }

            @Override
            public void run() {
                DictionaryProvider.super.handleAbort(this.ex);
            }
        }

        this.handler.post(new AbortTask(ex));
    }

    public String getAdIdAdmobReward() {
        getDictionaries();
        return this.adIdAdmobReward;
    }

    public String getAdUnitIdArticle() {
        getDictionaries();
        return this.adUnitIdArticle;
    }

    public String getAdUnitIdFacebook() {
        getDictionaries();
        return this.adUnitIdFacebook;
    }

    public String getAdUnitIdList() {
        getDictionaries();
        return this.adUnitIdList;
    }

    @Override
    public void closeDictionary() {
        super.closeDictionary();
        PresenterFactory.clear();
        OptionsFactory.reset();
    }

    public String getAdIdAdmobOpenApp() {
        getDictionaries();
        return this.adIdAdmobOpenApp;
    }

    public String getAppKey() {
        getDictionaries();
        return this.appKey;
    }

    public ProductConfig getProductConfig() {
        getDictionaries();
        return this.productConfig;
    }

    /**
     * Keeps the application context rather than the one passed in. The Handler is tied to the main
     * looper, so the provider can be built on any thread.
     */
    public DictionaryProvider(Context cp, DownloadObserver observer, ErrorListener errorListener) {
        super(observer);
        this.sourceFactory = new ParserFactoryImpl();
        this.appContext = cp.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.errorListener = errorListener;
        this.adStatistics = new AdStatistics();
    }

    @Override
    protected TagHandler createNormalizer(String alphabet) {
        return new text.decode.StreamDecoder(alphabet);
    }

    public String getCachePath() {
        return this.cachePath;
    }

    @Override
    protected SeekableSource openReader(DictionaryInfo di) throws Exception {
        SeekableSource reader;
        File cachedFile = new File(this.cachePath + "/" + di.getKey());
        if (cachedFile.isFile()) {
            reader = new ReadOnlyCache(cachedFile);
        } else {
            String url;
            FileSystemCache cache = new FileSystemCache(di.getKey(), this.cachePath);
            url = di.getUrl();
            // In the premium version the sample URL is preferred, and the main URL is used when it
            // is null. For example, a premium app whose entry has no sample URL still reads from
            // getUrl().
            if (IxbeToApp.isPremiumVersion(this.appContext)) {
                url = di.getSampleUrl();
            }
            if (url == null) {
                url = di.getUrl();
            }
            reader = new RemoteDictionary(url, cache, this);
        }
        return reader;
    }

    public Context getContext() {
        return this.appContext;
    }

    @Override
    public DictionaryInfo[] loadDictionaries() {
        try {
            Vector<DictionaryInfo> dicts = new Vector();
            loadDictionariesFromPackage(this.appContext.getPackageName(), dicts);
            DictionaryInfo[] dictionaries = new DictionaryInfo[dicts.size()];
            dicts.copyInto(dictionaries);
            return dictionaries;
        } catch (Exception e) {
            reportError(e);
            return null;
        }
    }

    public short getSelectedDictionaryId() {
        short id = this.engine.getBundleId();
        // A bundle id of 0 means there is no selected id, so the default id, the product id, is
        // returned instead.
        return id == (short) 0 ? this.engine.getProductId() : id;
    }

    /**
     * Parses the engine's default article with a normalizer built for the engine's encoding.
     * getDefaultDictionary uses parseResource in the same way.
     */
    public ArticleLayout getCurrentDictionary() throws ParseException2 {
        return this.engine.parseDefault(createNormalizer(this.engine.getEncoding()));
    }

    public short getDefaultDictionaryId() {
        return this.engine.getProductId();
    }

    public short getSelectedDictionaryType() {
        return this.engine.getSiteId();
    }

    public ArticleLayout getDefaultDictionary() throws ParseException2 {
        return this.engine.parseResource(createNormalizer(this.engine.getEncoding()));
    }

    /**
     * Returns null when no engine is open. Otherwise the name comes from the current query.
     */
    public String getCurrentDictionaryName() {
        if (hasEngine()) {
            return this.query.getDictionaryName();
        }
        return null;
    }

    @Override
    public SearchRenderer createRenderer() {
        return this.adStatistics;
    }

    public String getHomeUrl() {
        return this.homeUrl;
    }

    @Override
    public SearchPresenter createPresenter() {
        return PresenterFactory.create(this);
    }

    public String getInAppId() {
        getDictionaries();
        return this.inAppId;
    }

    public String getInAppIdMonthChargedYearly() {
        return this.inAppIdMonthChargedYearly;
    }

    public String getInAppIdMonthChargedYearlyPromo() {
        return this.inAppIdMonthChargedYearlyPromo;
    }

    public String getInAppIdMonthPromo() {
        return this.inAppIdMonthPromo;
    }

    public String getInAppIdMonthly() {
        return this.inAppIdMonthly;
    }

    @Override
    protected ParserFactory createDecoder() {
        return this.sourceFactory;
    }

    @Override
    protected TextSearch openSearch(String dict) throws IOException {
        return WavDownloader.open(this, dict);
    }

    @Override
    protected TextSearch openSearch(String dict, short idxType, short flags, short status, short version, int length, String key) throws IOException {
        return WavDownloader.openWith(this, dict, idxType, flags, status, version, length, key);
    }

    /**
     * Returns the field without calling getDictionaries, so it stays null until a parse has run.
     */
    public String getInAppIdMonthlyPromo() {
        return this.inAppIdMonthlyPromo;
    }

    public String getInAppIdQuarterly() {
        return this.inAppIdQuarterly;
    }
}
