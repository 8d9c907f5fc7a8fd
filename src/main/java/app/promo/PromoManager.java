/*
 * Decides which popup to show (go-premium, download, license agreement, a rotating commercial
 * item, a rating prompt or none), keeping per-session flags in static fields and persistent
 * counters in the "popup_on_article" preferences. getPopupType is the main entry: it syncs ad
 * state, resets counters on a new install day, builds the ordered item list on first use, then
 * checks fixed conditions before rotating through the list via nextCommercial. The request entry
 * points set popupRequested or goPremiumRequested and go through resolveTypeChecked. A non-None
 * result there sets resultFound, which ends the license-pending state and makes the next rotation
 * slot be skipped once. resetFlags clears these session flags.
 */
package app.promo;

import app.device.DeviceIdStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.device2.Connectivity;
import app.device2.DeviceInfo;
import app.billing.BillingManager;
import app.billing.OfferManager;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.purchase.RemoveAdsDialog;
import app.purchase2.PurchaseChecker;
import app.ui.RatePrompt;
import helpers.ImageUtils;

import com.fenlerel.ixbeto.viewer.DownloadService;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.MainActivity;

import config.AppConfig;

import app.install.DataInitializer;
import app.install.InstallInfo;

import app.ui2.AnalyticsReporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PromoManager
{
  /**
   * Cached license text, replaced by each readLicenseAgreement call that reads the asset to the
   * end.
   */
  public static String licenseText;
  public static boolean adsDisabled;
  /**
   * Set when a download popup is chosen and checked by shouldShowDownload, so the download prompt
   * appears at most once until resetFlags clears it.
   */
  public static boolean downloadShown;

  /**
   * Values come from remote configuration only in the remote-config edition; other editions get
   * fixed defaults: interstitial count 0, order "Interstitial", commercials enabled, interval 1.
   */
  private static class PromoConfig
  {
    private static int getInterstitialCount(Context context)
    {
      return IxbeToApp.isRemoteConfigEdition(context) ? AppConfig.getInterstitialLimit() : 0;
    }

    private static String getCommercialType(Context context)
    {
      return IxbeToApp.isRemoteConfigEdition(context) ? AppConfig.getCommercialTypeName() : PromoType.Interstitial.toString();
    }

    private static boolean isCommercialEnabled(Context context)
    {
      return IxbeToApp.isRemoteConfigEdition(context) ? AppConfig.isCommercialEnabled() : true;
    }

    private static int getCommercialInterval(Context context)
    {
      return IxbeToApp.isRemoteConfigEdition(context) ? AppConfig.getCommercialInterval() : 1;
    }
  }

  /**
   * One rotation entry: a popup type plus the configured value that isItemAllowed tests against
   * zero.
   */
  private static class PromoItem
  {
    public PromoType type;
    public int value;

    public PromoItem(PromoType type, int value)
    {
      this.type = type;
      this.value = value;
    }

    /**
     * Returns null for types with no case, such as None or NoInternetConnection, and isItemAllowed
     * treats null as not allowed.
     */
    public static PromoItem createItem(Context context, PromoType type)
    {
      PromoItem item = null;

      switch(type)
      {
        case Download:
          item = createDownloadItem();
          break;
        case GoPremium:
          item = createGoPremiumItem();
          break;
        case Interstitial:
          item = createInterstitialItem(context);
          break;
        case LicenseAgreement:
          item = createLicenseItem();
          break;
        case OfferApp:
          item = createOfferAppItem();
          break;
        case RemoveAds:
          item = createRemoveAdsItem();
          break;
        case Rate:
          item = createRateItem();
          break;
      }

      return item;
    }

    private static PromoItem createDownloadItem()
    {
      return new PromoItem(PromoType.Download, AppConfig.getArticleDownloadFirst());
    }

    private static PromoItem createGoPremiumItem()
    {
      return new PromoItem(PromoType.GoPremium, AppConfig.getGoPremiumValue());
    }

    private static PromoItem createInterstitialItem(Context context)
    {
      return new PromoItem(PromoType.Interstitial, PromoConfig.getInterstitialCount(context));
    }

    private static PromoItem createLicenseItem()
    {
      return new PromoItem(PromoType.LicenseAgreement, AppConfig.getLicenseValue());
    }

    private static PromoItem createRemoveAdsItem()
    {
      return new PromoItem(PromoType.RemoveAds, AppConfig.getRemoveAdsValue());
    }

    private static PromoItem createOfferAppItem()
    {
      return new PromoItem(PromoType.OfferApp, AppConfig.getOfferAppValue());
    }

    private static PromoItem createRateItem()
    {
      return new PromoItem(PromoType.Rate, AppConfig.getRateType());
    }
  }

  /**
   * Clears every per-session flag, including commercialAdvanced; counters kept in preferences are
   * untouched.
   */
  public static void resetFlags()
  {
    downloadShown = false;
    goPremiumRequested = false;
    popupRequested = false;
    resultFound = false;
    commercialAdvanced = false;
  }

  /**
   * Marks the popup request as made; together with goPremiumRequested this is what lets
   * isLicenseAgreementPending become true.
   */
  public static PromoType getPopupTypeForLaunch(Context context, String type)
  {
    popupRequested = true;
    return resolveTypeChecked(context, type);
  }

  public static PromoType getPopupTypeForRequest(Context context, String type)
  {
    return resolveTypeChecked(context, type);
  }

  public static void setDownloadPromptSuppressed(Context context, boolean value)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    // Written to the default preferences, the same store isDownloadPromptSuppressed reads; commit
    // writes synchronously.
    editor.putBoolean("suppres-download-prompt", value);
    editor.commit();
  }

  public static boolean shouldShowDownload(Context context)
  {
    SearchManager sm = SearchManager.getInstance(context);

    // Any single condition blocks the prompt: already shown this session, not premium, suppressed,
    // storage not ready, no dictionary downloaded, or a download running.
    if (downloadShown || !IxbeToApp.isPremiumVersion(context) || isDownloadPromptSuppressed(context) ||
      !sm.isStorageReady(context) || MainActivity.isNoDictionaryDownloaded(context) || DownloadService.isDownloading())
    {
      // Having no dictionary at all also suppresses the prompt persistently, which changes what
      // getDownloadType and getFallbackType return afterwards.
      if (MainActivity.isNoDictionaryDownloaded(context))
        PromoManager.setDownloadPromptSuppressed(context, true);
      return false;
    }

    return true;
  }

  /**
   * Return true if:
   * show_license_agreement enabled
   * license file is available
   * the go-premium and popup requests were made and no result was found yet
   */
  private static boolean shouldShowLicense(Context context)
  {
    boolean resShow = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_license_agreement", true);
    // Short-circuit order means the asset is read only when the preference is on, and that read
    // also refreshes licenseText.
    return resShow && readLicenseAgreement(context) != null && isLicenseAgreementPending(context);
  }

  private static boolean isItemAllowed(Context context, PromoItem item)
  {
    // The two terms reduce to: a non-null item with a non-zero value, or one whose type is first
    // in the order list. Example: in a non-remote-config edition the order is ["Interstitial"], so
    // the Interstitial item passes with value 0 while a Download item with value 0 is rejected.
    final boolean resFirst = item != null && item.value != 0 && !matchesFirstType(context, item);
    final boolean resCond = item != null && matchesFirstType(context, item);
    return resFirst || resCond;
  }

  private static boolean shouldShowRate(Context context)
  {
    boolean res = AppConfig.isRatePromoEnabled() && RatePrompt.shouldShow(context, DeviceInfo.getAppVersionCodeSilently(context),
                             AppConfig.getShowRateForUsers(context), IxbeToApp.isPremiumVersion(context));
    // Even when the rating rules pass, the prompt needs the app in the foreground and a network
    // connection.
    return res && IxbeToApp.isForeground() && Connectivity.isConnected(context);
  }

  private static boolean isCommercialAllowed(Context context)
  {
    return IxbeToApp.isUpgradeNeeded(context);
  }

  private static boolean resetIfNewInstallDay(Context context)
  {
    SharedPreferences spSettings = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
    int daysInstall = spSettings.getInt("days-since-install", 0);
    // Install info is refreshed before the stored day count is compared, so the comparison sees
    // the current day.
    InstallInfo.update(context);
    DataInitializer.initialize(context);

    // When the day count differs from the stored one, the commercial type index, last-commercial
    // index and popup counter restart at 0 and the cached current item is dropped; nothing happens
    // while DeviceIdStore has no instance.
    if (DeviceIdStore.getInstance() != null && InstallInfo.getDaysSinceInstall(context) != daysInstall)
    {
      SharedPreferences.Editor editor = spSettings.edit();
      editor.putInt("index-commercial-type", 0);
      editor.putInt("index-last-commercial", 0);
      editor.putInt("index-popup", 0);
      currentItem = null;

      daysInstall = InstallInfo.getDaysSinceInstall(context);
      editor.putInt("days-since-install", daysInstall);
      editor.commit();
      return true;
    }

    return false;
  }

  private static boolean shouldShowGoPremium(Context context)
  {
    LicenseManager lm = LicenseManager.getInstance(context);
    SearchManager sm = SearchManager.getInstance(context);
    boolean isLicense = sm.isActivated();

    // The trial state needs activation, no trial days left, billing not ready and no recorded
    // in-app purchase.
    boolean isTrial = isLicense && lm.getTrialDays() <= 0 && !BillingManager.isReady()
      && !AnalyticsReporter.isInAppPurchased(context);

    if (!IxbeToApp.isWordNetEdition(context))
    {
      // Outside the isWordNetEdition edition a subscription also suppresses the prompt; inside it
      // the trial state alone decides.
      return !isTrial || IxbeToApp.isSubscribed(context) ? false : true;
    }

    return isTrial;
  }

  private static String readLicenseAgreement(Context context)
  {
    try
    {
      InputStream is = context.getAssets().open("LicenseAgreement.txt");

      if (is == null)
        return null;

      StringBuffer buffer = new StringBuffer();
      // Reads the asset in 1000-byte chunks until read returns -1.
      byte[] bb = new byte[1000];
      int read;

      try
      {
        while ((read = is.read(bb)) >= 0)
          buffer.append(new String(bb, 0, read));
      }
      catch (IOException e)
      {
        // A read failure yields null, which shouldShowLicense treats as no license file.
        return null;
      }
      finally
      {
        is.close();
      }

      licenseText = buffer.toString();
      // CRLF line endings become plain newlines in the cached text.
      licenseText = licenseText.replace("\r\n", "\n");
      return licenseText;
    }
    catch (java.io.IOException e)
    {
      return null;
    }
  }

  /**
   * After a request returns a result, this lets exactly one rotation slot be skipped until
   * resetFlags clears it.
   */
  private static boolean commercialAdvanced = false;

  /**
   * Returns the current item's type when the last-commercial count stored by the previous call is
   * a multiple of the interval, then advances the rotation; otherwise returns None. With interval
   * 2, a stored count of 1 gives None and a stored count of 2 shows the item. Expects a non-empty
   * itemList, which getPopupType checks first.
   */
  private static PromoType nextCommercial(Context context, int popupsCount)
  {
    boolean isAdvancedNeeded = false;
    PromoType resType = PromoType.None;
    SharedPreferences spSettings = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);

    if (currentItem == null)
      currentItem = currentCommercialItem(context);

    // The first call after a request result skips the slot instead of showing a commercial.
    if (resultFound && !commercialAdvanced)
      commercialAdvanced = true;
    else
    {
      // -1 means no count is stored yet, so the very first call shows nothing unless a new install
      // day has reset the count to 0.
      int last = spSettings.getInt("index-last-commercial", -1);

      if (last != -1 && (last % PromoConfig.getCommercialInterval(context) == 0))
      {
        resType = currentItem.type;
        isAdvancedNeeded = true;
      }
    }

    SharedPreferences.Editor editor = spSettings.edit();
    // This call's popup count is always recorded, even for a skipped slot, for the next call to
    // test.
    editor.putInt("index-last-commercial", popupsCount);

    if (isAdvancedNeeded)
      advanceCommercialType(spSettings, editor);

    editor.commit();

    // Re-read after the commit so the cached item follows the advanced index.
    currentItem = currentCommercialItem(context);
    return resType;
  }

  /**
   * Resets the stored index to 0 when the list has shrunk below it; for example, index 3 with a
   * 2-item list returns the first item.
   */
  private static PromoItem currentCommercialItem(Context context)
  {
    SharedPreferences spSettings = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);

    int current = spSettings.getInt("index-commercial-type", 0);

    if (current >= itemList.size())
    {
      SharedPreferences.Editor editor = spSettings.edit();
      editor.putInt("index-commercial-type", 0);
      editor.commit();
      current = 0;
    }

    return itemList.get(current);
  }

  /**
   * Items are added in a fixed order, and GoPremium is the only one kept in partner and plus
   * editions; filterItems then reorders them.
   */
  public static ArrayList<PromoItem> buildItemList(Context context)
  {
    ArrayList<PromoItem> resultItems = new ArrayList<PromoItem>();
    PromoItem item;

    item = PromoItem.createItem(context, PromoType.Download);
    if (isItemAllowed(context, item) && !IxbeToApp.isPartnerEdition(context) && !IxbeToApp.isPlusEdition(context))
      resultItems.add(item);

    item = PromoItem.createItem(context, PromoType.GoPremium);
    if (isItemAllowed(context, item))
      resultItems.add(item);

    item = PromoItem.createItem(context, PromoType.Interstitial);
    if (isItemAllowed(context, item) && !IxbeToApp.isPartnerEdition(context) && !IxbeToApp.isPlusEdition(context))
      resultItems.add(item);

    item = PromoItem.createItem(context, PromoType.LicenseAgreement);
    if (isItemAllowed(context, item) && !IxbeToApp.isPartnerEdition(context) && !IxbeToApp.isPlusEdition(context))
      resultItems.add(item);

    item = PromoItem.createItem(context, PromoType.OfferApp);
    if (isItemAllowed(context, item) && !IxbeToApp.isPartnerEdition(context) && !IxbeToApp.isPlusEdition(context))
      resultItems.add(item);

    item = PromoItem.createItem(context, PromoType.Rate);
    if (isItemAllowed(context, item) && !IxbeToApp.isPartnerEdition(context) && !IxbeToApp.isPlusEdition(context))
      resultItems.add(item);

    item = PromoItem.createItem(context, PromoType.RemoveAds);
    if (isItemAllowed(context, item) && !IxbeToApp.isPartnerEdition(context) && !IxbeToApp.isPlusEdition(context))
      resultItems.add(item);

    return resultItems;
  }

  /**
   * Keeps only items whose type names appear in the dash-separated order, in that order; for
   * example, "Rate-Interstitial" with ads off gives [Rate]. Each match is removed from the input,
   * so a name repeated in the order matches only once.
   */
  private static ArrayList<PromoItem> filterItems(Context context, ArrayList<PromoItem> items)
  {
    ArrayList<PromoItem> resultItems = new ArrayList<PromoItem>();
    String[] order = getOrderList(context);

    if (order != null)
    {
      for (String entry: order)
      {
        for (PromoItem item: items)
        {
          if (ImageUtils.shouldShowAds(context) || item.type != PromoType.Interstitial) {
            if (item.type.toString().equals(entry)) {
              resultItems.add(item);
              // Removing the item changes the caller's list, and the immediate break ends the
              // for-each loop before it can throw ConcurrentModificationException.
              items.remove(item);
              break;
            }
          }
        }
      }
    }

    return resultItems;
  }

  private static boolean resultFound = false;
  private static boolean goPremiumRequested = false;
  private static boolean popupRequested = false;
  /**
   * Built on first use by getPopupType and rebuilt by syncAdState when ad visibility changes;
   * currentItem caches the entry at the persisted rotation index.
   */
  private static ArrayList<PromoItem> itemList;
  private static PromoItem currentItem;

  public static PromoType getPopupType(Context context)
  {
    // Ad state is synced first, so a change in ad visibility rebuilds the list before it is used.
    syncAdState(context);
    resetIfNewInstallDay(context);

    PromoType resultType = PromoType.None;

    if (itemList == null)
      rebuildItems(context);

    // Priority: go-premium, then download, then the commercial rotation; the rating check below
    // can still override any of them.
    if (shouldShowGoPremium(context))
    {
      resultType = PromoType.GoPremium; // go premium
    }
    else if (shouldShowDownload(context))
    {
      resultType = PromoType.Download; //download more

      downloadShown = true;
    }
    else if (!itemList.isEmpty() && isCommercialAllowed(context))
    {
      SharedPreferences spSettings = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = spSettings.edit();

      // The popup counter rises only in this branch, and nextCommercial receives the value from
      // before the increment.
      final int popupsCount = spSettings.getInt("index-popup", 0);
      final int newCount = popupsCount + 1;

      //show interstitial type depends on index
      resultType = nextCommercial(context, popupsCount);

      // Users who have not spent get an interstitial instead of GoPremium.
      if (resultType == PromoType.GoPremium && AppConfig.isUserNotSpend())
        resultType = PromoType.Interstitial;

      editor.putInt("index-popup", newCount);
      editor.commit();
    }

    // A due rating prompt replaces whatever was chosen above, even a commercial that already
    // advanced the rotation.
    if (shouldShowRate(context))
    {
      resultType = PromoType.Rate;
    }

    // An interstitial is dropped while an app-open ad is on screen.
    if (resultType == PromoType.Interstitial && IxbeToApp.getAppOpenManager(context).isShowingAd())
      resultType = PromoType.None;

    return resultType;
  }

  public static PromoType getDownloadType(Context context, boolean askGP)
  {
    // Download is chosen only when the caller asks for it and the version is premium with the
    // prompt not suppressed.
    PromoType resultType = PromoType.NoInternetConnection; // noInternetConnection

    if (askGP && IxbeToApp.isPremiumVersion(context) && !isDownloadPromptSuppressed(context))
      resultType = PromoType.Download; // download more

    return resultType;
  }

  /**
   * Returns Download for a premium version with the prompt not suppressed, NoInternetConnection
   * for a premium version with it suppressed, and GoPremium otherwise.
   */
  public static PromoType getFallbackType(Context context)
  {
    PromoType resultType = PromoType.GoPremium; // go premium

    if (IxbeToApp.isPremiumVersion(context) && !isDownloadPromptSuppressed(context))
      resultType = PromoType.Download; //download more
    else if (IxbeToApp.isPremiumVersion(context) && isDownloadPromptSuppressed(context))
      resultType = PromoType.NoInternetConnection;

    return resultType;
  }

  public static PromoType getGoPremiumTypeForRequest(Context context, String type)
  {
    goPremiumRequested = true;
    return resolveTypeChecked(context, type);
  }

  /**
   * Checks in order: license agreement, then, only when an upgrade is needed, remove-ads, offer
   * and finally go-premium if commercials are enabled; with no upgrade needed only the license can
   * be returned.
   */
  private static PromoType resolveType(Context context, String type)
  {
    PromoType resultType = PromoType.None;

    if (shouldShowLicense(context))
    {
        resultType = PromoType.LicenseAgreement; // license agreement
    }
    else if (IxbeToApp.isUpgradeNeeded(context))
    {
      String adtype = AppConfig.getDictsWithRemoveAds();
      SearchManager sm = SearchManager.getInstance(context);
      boolean isFreemium = sm.isFreemium();
      // Remove-ads applies to every dictionary when the setting is "all" and only to freemium ones
      // when it is "freemium".
      boolean isRemoveAds = ("all".equals(adtype)) || ((isFreemium) && ("freemium".equals(adtype)));

      if (AppConfig.isRemoveAdsEnabled() && isRemoveAds &&
        !RemoveAdsDialog.hasSavedChoice(context))
      {
        resultType = PromoType.RemoveAds; // remove ads
      }
      else if (AppConfig.isOfferEnabled() && PurchaseChecker.isChecked(context) &&
        OfferManager.shouldShowOffer(context))
      {
        resultType = PromoType.OfferApp;
      }
      else if (PromoConfig.isCommercialEnabled(context))
      {
        resultType = PromoType.GoPremium;
      }
    }

    return resultType;
  }

  /**
   * Resolves only while the license is due or pending; any non-None result sets resultFound, which
   * ends the pending state and makes nextCommercial skip one slot.
   */
  private static PromoType resolveTypeChecked(Context context, String type)
  {
    PromoType resultType = PromoType.None;

    if (hasLicenseOrAgreement(context))
      resultType = resolveType(context, type);

    if (resultType != PromoType.None)
      resultFound = true;

    return resultType;
  }

  private static String[] getOrderList(Context context)
  {
    String type = PromoConfig.getCommercialType(context);
    // For example, "Interstitial-Rate" becomes ["Interstitial", "Rate"].
    return type != null ? type.split("-") : null;
  }

  private static void rebuildItems(Context context)
  {
    itemList = buildItemList(context);
    itemList = filterItems(context, itemList);
  }

  /**
   * Compares against the first entry of the order list only.
   */
  private static boolean matchesFirstType(Context context, PromoItem first)
  {
    String[] order = getOrderList(context);
    String start = order[0];
    return first.type.toString().equals(start);
  }

  private static boolean isDownloadPromptSuppressed(Context context)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean("suppres-download-prompt", false);
  }

  private static boolean hasLicenseOrAgreement(Context context)
  {
    return shouldShowLicense(context) || isLicenseAgreementPending(context);
  }

  /**
   * Wraps past the end, so index 2 in a 3-item list becomes 0; the caller commits the editor.
   */
  private static void advanceCommercialType(SharedPreferences prefs, SharedPreferences.Editor editor)
  {
    int index = prefs.getInt("index-commercial-type", 0) + 1;
    index = index < itemList.size() ? index : 0;
    editor.putInt("index-commercial-type", index);
  }

  // no result found yet, both requests were made and the license is valid
  private static boolean isLicenseAgreementPending(Context context)
  {
    return !resultFound && goPremiumRequested && popupRequested &&
      SearchManager.getInstance(context).isLicensed();
  }

  /**
   * The stored ad state defaults to the current one, so the first run changes nothing. A later
   * change rebuilds the list, which lets filterItems add or drop Interstitial, and moves the
   * rotation on by one.
   */
  public static void syncAdState(Context context)
  {
    SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    boolean cur = ImageUtils.shouldShowAds(context);
    boolean old = prefs.getBoolean("ad_state", cur);

    if (old != cur)
    {
      rebuildItems(context);
      advanceCommercialType(prefs, editor);
      editor.putBoolean("ad_state", cur);
    }
    else
      editor.putBoolean("ad_state", old);

    editor.commit();
  }

  /**
   * The constant names are the tokens matched against the configured order string, so renaming a
   * constant changes which configured entries match.
   */
  public enum PromoType
  {
    Download,
    GoPremium,
    Interstitial,
    LicenseAgreement,
    NoInternetConnection,
    None,
    OfferApp,
    Rate,
    RemoveAds
  }
}
