/*
 * Keeps one shared manager in front of a DictionaryProvider: it opens dictionaries, answers
 * catalogue, cache and licence questions by handing them to the provider, and runs word lookups
 * one at a time. Lookups are ContextListener objects kept on a stack linked through their parent
 * field, with pendingHead as the newest. A PendingRunner posted to the main looper pops the head
 * into current and asks the provider to look up its name. The provider sends every download and
 * error event to one CallbackForwarder, which passes each event to whichever listener is current.
 * onCancel clears current and posts the runner again so the next waiting lookup starts. Static
 * helpers pull the idx= and query parts out of article uris and start the search screens.
 */
package app.dictionary.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.codec.ArticleLayout;
import app.errors.ParseException2;
import app.codec2.Section;
import app.dict.DictEntry;
import app.dict.DictRequest;
import app.dict.ParsedUri;
import app.device2.DeviceInfo;
import app.promo.PromoManager;
import config.AppConfig;
import dictionary.FileSystemCache;
import helpers.TrialDays;
import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.MainActivity;

import java.io.File;
import java.io.InputStream;

public class SearchManager {

   // Call back.
   public interface SearchCallback {
      void onDictionaryLoaded();
   }

   /**
    * The shared manager, replaced by getInstance when the application context changes;
    * findDictionaryUrl reads it directly and gives null while it is unset instead of creating one.
    */
   static SearchManager instance;

   /**
    * Owns the open dictionary, the cache folder and the catalogue; it is built with the forwarder
    * as both its download listener and its error listener.
    */
   DictionaryProvider provider;

   /**
    * Matches only the literal '&idx=' marker, so a null uri gives false, and so does a uri whose
    * idx is the first parameter after '?'.
    */
   private static boolean hasIndexParam(String uriString) {
      boolean result = false;
      if (uriString != null) {
         result = uriString.contains("&idx=");
      }
      return result;
   }

   /**
    * Runs runner when the entry the uri points at is not cached. A null uri runs it at once, and a
    * uri with an index is checked directly. Any other uri is queued as a lookup; when the provider
    * reports the found index, the '&txt=' part and everything after it is replaced, so
    * 'dict?a=1&txt=cat' with count 42 becomes 'dict?a=1&idx=42'.
    */
   public static void openWithFallback(final Context context, final String uriString, final Runnable runner) {
      if (uriString == null) {
         if (runner != null)
            runner.run();
         return;
      }
      // The uri already has an index, check the entry directly.
      if (hasIndexParam(uriString)) {
         // A null runner skips the cache check entirely.
         if (runner != null && !isEntryAvailable(context, uriString))
            runner.run();
         return;
      }
      ContextListener l = new ContextListener(uriString) {
         @Override
         protected Context getListenerContext() {
            return context;
         }

         @Override
         public void onProgress(int count) {
            // Recompose Uri with the found index in place of the text.
            String uriString2 = uriString;
            // A uri without '&txt=' makes this progress event do nothing, so runner does not run
            // from it.
            int startQuery = uriString2.lastIndexOf("&txt=");
            if (startQuery != -1) {
               uriString2 = uriString2.substring(0,startQuery) + "&idx=" + count;
               if (runner != null && !isEntryAvailable(context, uriString2))
                  runner.run();
            }
         }
      };
      // getInstance may create the manager here; the lookup starts at once only if nothing else is
      // running, otherwise it waits in the queue.
      getInstance(context).enqueue(l);
   }

   /**
    * Parses the uri's query into an entry and asks whether the word at its index is cached;
    * isEntryAvailable below differs only in asking about the definition.
    */
   public static boolean isWordAvailable(Context context, String uriString) {
      ParsedUri uri = ParsedUri.parse(uriString);
      String requestPart = uri.getQuery();
      DictEntry entry = DictEntry.parse(requestPart);
      int position = entry.getIndex();
      return getInstance(context).isCachedWord(position);
   }

   public static boolean isEntryAvailable(Context context, String uriString) {
      ParsedUri uri = ParsedUri.parse(uriString);
      String requestPart = uri.getQuery();
      DictEntry entry = DictEntry.parse(requestPart);
      int position = entry.getIndex();
      return getInstance(context).isDefinitionCached(position);
   }

   /**
    * A field initializer, so it already exists when the constructor body passes it to the
    * provider, as do handler and pendingRunner.
    */
   final CallbackForwarder forwarder = new CallbackForwarder();

   /**
    * Private, so instances come only from getInstance; the provider gets the application context
    * rather than the caller's.
    */
   private SearchManager(Context context) {
      provider = new DictionaryProvider(context.getApplicationContext(),
                                        forwarder, // Download listener.
                                        forwarder// error listener.
                                       );
   }

   /**
    * Lazy and not synchronized, so the first call is expected on one thread; later context
    * arguments are ignored, unless they belong to another application (an emulated process).
    */
   public static SearchManager getInstance(Context context) {
      // A different application context replaces the whole manager, which drops the old queue, the
      // current lookup and the old provider.
      if (instance == null || instance.provider.getContext() != context.getApplicationContext()) {
         instance = new SearchManager(context);
         // Must run after instance is assigned, because updateCachePath calls getInstance itself;
         // run earlier, it would find instance null and create a manager again without end.
         updateCachePath(context);
      }
      return instance;
   }

   /**
    * Builds '<dictionary>?<request>' from a request carrying the text and locate method 2, and
    * opens it in MainActivity as a dictionary search. NEW_TASK is set because Android requires it
    * when the context is not an activity.
    */
   private void launchSearchIntent(Context context, String dictionary, String search) {
      DictRequest request = new DictRequest();
      request.setText(search);
      request.setLocateMethod((byte) 2);
      String uri = dictionary + "?" + request.toString();
      Intent intent2 = new Intent("com.fenlerel.ixbeto.intent.action.DICTIONARY_SEARCH", Uri.parse(uri), context,
                                  MainActivity.class);
      int flags = 0;
      flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
      intent2.setFlags(flags);
      intent2.putExtra("com.fenlerel.ixbeto.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
      intent2.putExtra("com.fenlerel.ixbeto.preview.extra.LOOKUP_RETURN_TO_APP", true);
      context.startActivity(intent2);
   }

   /**
    * Used when no dictionary holds the word: a plain ACTION_SEARCH with the text in the 'query'
    * extra and the flag for search mode.
    */
   private void launchSearchActivity(Context context, String search) {
      Intent intent = new Intent(context, MainActivity.class);
      intent.setAction(Intent.ACTION_SEARCH);
      intent.putExtra("query", search);
      intent.putExtra("com.fenlerel.ixbeto.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
      intent.putExtra("com.fenlerel.ixbeto.preview.extra.LOOKUP_SEARCH", true);
      intent.putExtra("com.fenlerel.ixbeto.preview.extra.LOOKUP_RETURN_TO_APP", true);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }

   /**
    * Stores the running app version code; isCacheCurrent later compares against this value.
    */
   public static void storeCacheVersion(Context context) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putInt("PREFKEY_DIRTY_CACHE_VERSION", DeviceInfo.getAppVersionCodeSilently(context));
      editor.apply();
   }

   private static void updateCachePath(Context context) {
      DictionaryProvider provider2 = SearchManager.getInstance(context).provider;
      String path = IxbeToApp.getMediaMountPath();
      // With a media mount path the cache goes in a fixed subfolder named after the package.
      if(path != null){
         // Setup cache base path.
         path += "/Example Vendor/" + context.getPackageName();
         provider2.setCachePath(path);
      } else {
         // Otherwise pick the cache dir by the external storage state.
         boolean isVolume = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
         // Otherwise the provider picks the folder, given 0 when external storage is mounted and 1
         // when it is not.
         provider2.initCacheDir(context, isVolume ? 0 : 1);
      }
   }

   /**
    * Closes the dictionary before deleting its cache folder, so no open file points into it. It
    * then allows the download prompt again and sets the cache path afresh, which also gives the
    * provider a new folder to create.
    */
   public static void resetCache(Context context) {
      DictionaryProvider provider = SearchManager.getInstance(context).provider;
      // Close the provider and delete its cache directory.
      provider.closeDictionary();
      String cachePath = provider.getCachePath();
      if (cachePath != null) {
         FileSystemCache.deleteDirectory(cachePath);
      }
      if (context != null){
         PromoManager.setDownloadPromptSuppressed(context, false);
         updateCachePath(context);
      }
   }

   /**
    * The lookup the provider is working on, and the only listener that receives forwarded events.
    * Only PendingRunner sets it; onCancel, removeListener and resetState clear it.
    */
   protected ContextListener current;
   /**
    * The newest waiting lookup. Older ones follow through each listener's parent field, so the
    * most recently queued lookup runs first.
    */
   protected ContextListener pendingHead;

   /**
    * Posts to the main looper, so queued lookups start on the main thread whichever thread queued
    * them.
    */
   Handler handler = new Handler(android.os.Looper.getMainLooper());
   Runnable pendingRunner = new PendingRunner();

   /**
    * Read only by the forwarder, to reset the cache after a recoverable error when no lookup is
    * current.
    */
   private Activity activity;

   /**
    * Switches the provider to the dictionary at index when another one is open. It then checks the
    * word only once the dictionary has items and is fully cached, and otherwise returns false. The
    * switch stays in effect whatever the answer, so searching each dictionary in turn leaves the
    * last one open.
    */
   private boolean searchDictionary(int index, String search) {
      DictionaryInfo dict = getDictionaries()[index];
      if (!dict.getKey().equals(getCurrentDictionaryName())) {
         // Currently open dictionary is not the same
         closeProvider();
         openEntryAt(index);
      }
      return hasItems() && isCacheReady() ? isWordValid(search) : false;
   }

   /**
    * Returns everything before the first '?', so 'dict?idx=3' gives 'dict'; gives null when there
    * is no '?'.
    */
   public static String stripQuery(String uriQuery){
      String result = null;
      int start = uriQuery.indexOf("?");
      if (start != -1){
         result = uriQuery.substring(0, start);
      }
      return result;
   }

   /**
    * Parses everything after the first 'idx=' as an integer, so the marker must come last.
    * 'a?x=1&idx=12' gives 12, while 'a?idx=12&b=2' throws NumberFormatException; with no marker
    * the result is -1.
    */
   public static int parseIndex(String entryRequest) {
      int result = -1;
      String idxMarker = "idx=";
      int idxStart = entryRequest.indexOf(idxMarker);
      if (idxStart != -1) {
         idxStart += idxMarker.length();
         String idxString = entryRequest.substring(idxStart);
         result = Integer.valueOf(idxString);
      }
      return result;
   }

   /**
    * Keeps the '?', so 'dict?idx=3' gives '?idx=3'; gives null when there is no '?'.
    */
   public static String getQueryPart(String uriString){
      String result = null;
      int start = uriString.indexOf("?");
      if (start != -1){
         result = uriString.substring(start);
      }
      return result;
   }

   public static boolean isCacheCurrent(Context context) {
      // A missing preference reads as -1, so the cache counts as current only once
      // storeCacheVersion has run under this app version or a later one.
      int cacheV = PreferenceManager.getDefaultSharedPreferences(context).getInt("PREFKEY_DIRTY_CACHE_VERSION", -1);
      return cacheV >= DeviceInfo.getAppVersionCodeSilently(context);
   }

   /**
    * The one observer the provider reports to. Each event reads current once into a local and
    * skips the call when it is null. With no current lookup, events are dropped, except for
    * failures and cancels.
    */
   class CallbackForwarder implements DownloadObserver, DictionaryProvider.ErrorListener {

      @Override
      public void onItemsChanged() {
         ContextListener c = current;
         if (c != null)
            c.onItemsChanged();
      }

      @Override
      public void reportFailure(Throwable error) {
         ContextListener c = current;
         if (c != null) {
            c.handleError(error);
         } else {
            // With no lookup to hand the error to, a recoverable error resets the cache through
            // the activity from setActivity, and any other error is only printed.
            if(ContextListener.isRecoverableError(error)) {
               ContextListener.resetCache(activity);
            }
            else {
               error.printStackTrace();
            }
         }
      }

      @Override
      public void onProgress(int progress) {
         ContextListener c = current;
         if (c != null)
            c.onProgress(progress);
      }

      @Override
      public void onResponse(String uri, int size, InputStream response) {
         ContextListener c = current;
         if (c != null)
            c.onResponse(uri, size, response);
      }

      @Override
      public void onWaiting() {
         ContextListener c = current;
         if (c != null)
            c.onWaiting();
      }

      @Override
      public void onBytes(long downloaded, long total) {
         ContextListener c = current;
         if (c != null)
            c.onBytes(downloaded, total);
      }

      @Override
      public void onName(String name) {
         ContextListener c = current;
         if (c != null)
            c.onName(name);
      }

      /**
       * The cancelled lookup ends here and current is cleared. If others are waiting, the runner
       * is removed and then posted, so exactly one post is pending.
       */
      @Override
      public void onCancel() {
         ContextListener c = current;
         if (c != null) {
            c.onCancel();
            current = null;
         }
         if (pendingHead == null)
            return;

         handler.removeCallbacks(pendingRunner);
         handler.post(pendingRunner);
      }

      @Override
      public void onFinish() {
         // current stays set after finishing; only onCancel, removeListener and resetState clear
         // it.
         ContextListener c = current;
         if (c != null) {
            c.onFinish();
         }
      }

      @Override
      public void onRetry() {
         ContextListener c = current;
         if (c != null) {
            c.onRetry();
         }
      }

      @Override
      public void onError(String word) {
         ContextListener c = current;
         if (c != null)
            c.onError(word);
      }

      @Override
      public void onInfo(String name, ArticleLayout layout, String fullPathName) {
         ContextListener c = current;
         if (c != null)
            c.onInfo(name, layout, fullPathName);
      }
   }

   /**
    * Chooses where to open the word. With one dictionary it opens the search there if found, or
    * the plain search screen if not. With two, both are searched: the active one is kept if it
    * holds the word, otherwise whichever holds it, with the first preferred, otherwise the search
    * screen. For example, with the second active and the word found only in the first, the
    * condition holds and foundOne picks the first. At least one dictionary must exist, since index
    * 0 is read.
    */
   public void searchWord(Context context, String search) {
      DictionaryInfo active = getActiveDictionary(context);
      String dictionary = active != null ? active.getKey() : getDictionaries()[0].getKey();
      if (getDictionaries().length == 1) {
         if (searchDictionary(0, search))
            launchSearchIntent(context, dictionary, search);
         else
            launchSearchActivity(context, search);
      } else {
         // Whether the active dictionary is not the first one.
         boolean oponLast = !getDictionaries()[0].getKey().equals(dictionary);
         boolean foundOne = searchDictionary(0, search);
         boolean foundTwo = searchDictionary(1, search);
         if ((oponLast || !foundOne) && (!oponLast || !foundTwo)) {
            if (foundOne)
               dictionary = getDictionaries()[0].getKey();
            else
            if (foundTwo)
               dictionary = getDictionaries()[1].getKey();
            else
               dictionary = null;
         }
         if (dictionary != null)
            launchSearchIntent(context, dictionary, search);
         else
            launchSearchActivity(context, search);
      }
   }

   public String getCurrentDictionaryName(){
      return provider.getCurrentDictionaryName();
   }

   /**
    * True when the string differs from the open dictionary's name as a whole, so the caller must
    * pass a bare name, not a full uri.
    */
   public boolean isNewQuery(String uriString){
      String current = getCurrentDictionaryName();
      return !current.equals(uriString);
   }

   /**
    * Detaches a lookup. The running one is dropped by clearing current, so its later events are no
    * longer forwarded. A waiting one is unlinked from the parent chain. A listener in neither
    * place is ignored. No call reaches the provider from here.
    */
   public void removeListener(ContextListener listener) {
      if (listener == current) {
         current = null;
         return;
      }

      ContextListener parent = null;
      ContextListener kid = pendingHead;
      while (kid != null) {
         if (listener == kid)
            break;
         parent = kid;
         // parent points toward older entries, so the walk goes from newest to oldest, and parent
         // here is the newer neighbour whose link is spliced.
         kid = kid.parent;
      }

      if (kid != null) {
         if (parent != null)
            parent.parent = kid.parent;
         else
            pendingHead = kid.parent;
      }
   }

   /**
    * Pushes the listener on top, first removing it so it appears only once; a waiting listener is
    * thereby moved to the top. The running listener is left as it is. The runner is posted only
    * when nothing runs, and removed first so at most one post is pending.
    */
   public void enqueue(ContextListener c) {
      if (c == current)
         return;

      removeListener(c);
      c.parent = pendingHead;
      pendingHead = c;

      if (current != null)
         return;

      handler.removeCallbacks(pendingRunner);
      handler.post(pendingRunner);
   }

   // Return the dictionary list.
   public DictionaryInfo[] getDictionaries() {
      return provider.getDictionaries();
   }

   /**
    * Pops the newest waiting lookup into current and starts the provider on its name. It must only
    * run while current is null, which enqueue, onCancel and resetState arrange, so finding a
    * lookup already current throws.
    */
   class PendingRunner implements Runnable {
      @Override
      public void run() {
         if (current != null)
            throw new RuntimeException("OPS");

         current = pendingHead;
         if (current != null) {
            pendingHead = current.parent;
            new StringBuilder().append("exec: ").append(current.getName());
            // The forwarder is put back before each lookup, so this lookup's events reach current
            // even if the provider's public listener field was set to another observer.
            DownloadObserver listener = provider.listener;
            if (listener != forwarder)
               provider.listener = forwarder;
            provider.lookup(current.getName());
         }
      }
   }

   /** The name of the dictionary that entry index was found in: the open one. */
   public String getDictionaryName(int index) {
      return provider.getDictionaryName();
   }

   public String getDictionaryName() {
      return provider.getDictionaryName();
   }

   public void setActivity(Activity activity) {
      this.activity = activity;
   }

   public int getSelectedDictionaryId(){
      return provider.getSelectedDictionaryId();
   }

   public DictionaryProvider.ProductConfig getProductConfig() {
      return provider.getProductConfig();
   }

   public final boolean hasPremium(){
      return provider.isPremium();
   }

   public boolean isSupported() {
      return true;
   }

   public boolean hasItems(){
      return provider.hasItems();
   }

   /**
    * A dictionary that is not free always counts as available; a free one counts only when the app
    * needs no upgrade.
    */
   public boolean isDictionaryAvailable(Context context, DictionaryInfo dictionaryInfo) {
      boolean available = true;
      if (dictionaryInfo.isFree()) {
         available = !IxbeToApp.isUpgradeNeeded(context);
      }
      return available;
   }

   /**
    * Stops at the first dictionary whose sample url differs, ignoring case, from its sample
    * download url; dictionaries without a sample url are skipped.
    */
   public boolean hasSampleMismatch() {
      for (DictionaryInfo d : getDictionaries()) {
         String sampleDownloadPlaceUrl = d.getSampleUrl();
         if (sampleDownloadPlaceUrl != null && !d.getSampleDownloadUrl().equalsIgnoreCase(sampleDownloadPlaceUrl)) {
            return true;
         }
      }
      return false;
   }

   public String getSelectedDictionaryName() {
      return provider.getSelectedDictionaryName();
   }

   public boolean isWordNetEnabled() {
      Context context = provider.getContext();
      int daysSinceInstall = TrialDays.getDaysSinceInstall(context);
      return IxbeToApp.isWordNetEdition(context) && daysSinceInstall >= 17980;
   }

   /**
    * Defaults to the first dictionary. The 'LastOpenDict' preference is read only when there are
    * exactly two and the second is available. Then any non-empty value other than the first's key
    * picks the second, even a key the list does not contain.
    */
   public DictionaryInfo getActiveDictionary(Context context) {
      DictionaryInfo result;
      DictionaryInfo[] list = getDictionaries();
      result = list[0];
      boolean rotate = false;

      if (list.length == 2) {
         boolean dual = isDictionaryAvailable(context, list[1]);
         if (dual) {
            rotate = true;
         }
      }
      if (rotate) {
         SharedPreferences preferances = PreferenceManager.getDefaultSharedPreferences(context);
         String lastOpenDict = preferances.getString("LastOpenDict", null);
         if (!TextUtils.isEmpty(lastOpenDict)) {
            if (!lastOpenDict.equals(result.getKey())) {
               result = list[1];
            }
         }
      }
      return result;
   }

   public void showFirstEntry() {
      openEntryAt(0);
   }

   public void openFirstDictionary(Runnable runner) {
      openDictionaryAt(0, runner);
   }

   public void openEntryAt(int index) {
      openDictionaryAt(index, null);
   }

   /**
    * An index past the end or a null list is ignored, and runner then never runs.
    */
   public void openDictionaryAt(int index, Runnable runner) {
      DictionaryInfo[] dictionaries = getDictionaries();
      if (dictionaries != null && dictionaries.length > index)
         provider.openDictionary(dictionaries[index], runner);
   }

   public DictionaryInfo findDictionary(String key, String name) {
      return provider.findDictionaryFor(key, name);
   }

   /**
    * Queues a CallbackEngine lookup for the text, giving it runner and the context passed here.
    */
   public void searchOrFallback(Context context, String search, Runnable runner) {
      ContextListener l = new CallbackEngine(search, runner) {
         @Override
         protected Context getListenerContext() {
            return context;
         }
      };
      enqueue(l);
   }

   public int getWordCount() {
      return provider.getEntryCount();
   }

   public boolean isDictionaryBusy(String dictionaryId) {
      return provider.isDictionaryBusy(dictionaryId);
   }

   public void deleteCachedFiles() {
      provider.deleteCachedFiles();
   }

   public void closeProvider() {
      provider.closeDictionary();
   }

   public void prefetch(int index, Runnable runner) {
      provider.prefetchDefinition(index, runner);
   }

   public boolean isDefinitionCached(int index) {
      return provider.isDefinitionCached(index);
   }

   public boolean isInitialized() {
      return provider.hasEngine();
   }

   public int getCacheLocationType(Context context) {
      return provider.getCacheLocationType(context);
   }

   public String getCachePathValue() {
      return provider.getCachePath();
   }

   public boolean isCacheReady() {
      return provider.isAllCached();
   }

   public boolean isWordValid(String search) {
      return provider.isValidWord(search);
   }

   public boolean isCachedWord(int i) {
      return provider.isWordCached(i);
   }

   public final boolean shouldRequestConsent() {
      return provider.shouldRequestConsentInfo();
   }

   public boolean isNotificationsEnabled() {
      return provider.isNotificationsEnabled();
   }

   public String getUserGuideUrl() {
      return provider.getUserGuideUrl();
   }

   public String getAdUnitId() {
      return provider.getAdUnitId();
   }

   public String getAdIdAdmobNative() {
      return provider.getAdIdAdmobNative();
   }

   public String getHomeUrl() {
      return provider.getHomeUrl();
   }

   public ArticleLayout getCurrentDictionary() throws ParseException2 {
      return provider.getCurrentDictionary();
   }

   public Section getSection() {
      return provider.getInfo();
   }

   public ArticleLayout getDefaultDictionary() throws ParseException2 {
      return provider.getDefaultDictionary();
   }

   public String getDictionaryTitle() {
      return provider.getDictionaryName();
   }

   /** A catalogue that offers a premium dictionary keeps the free one's audio for premium users. */
   public boolean isAudioLocked() {
      return hasPremium();
   }

   /** Progress is shown while the open dictionary still comes from the server. */
   public static boolean getLoadingStyle(Activity activity) {
      return !getInstance(activity).isCacheReady();
   }

   /** The catalogue names no other caption for the recent words. */
   public String getRecentTitle() {
      return null;
   }

   public boolean isUpgraded() {
      return !IxbeToApp.isUpgradeNeeded(provider.getContext());
   }

   public boolean hasDownloads() {
      // Stops at the first catalogue dictionary that has a download url.
      for (DictionaryInfo d : getDictionaries()) {
         if (d.getDownloadUrl() != null)
            return true;
      }
      return false;
   }

   /** The dictionary files of the catalogue that lie in the cache folder. */
   public int getLocalDictionaryCount(Context context) {
      // A plain file named after a key counts; with no cache path the count is 0.
      int count = 0;
      for (DictionaryInfo d : getDictionaries()) {
         if (getCachePathValue() != null && new java.io.File(getCachePathValue(), d.getKey()).isFile())
            count++;
      }
      return count;
   }

   /** The dictionary part of an article url, which a new request is put after; null when the catalogue lacks it. */
   public static String findDictionaryUrl(String url) {
      // For example, 'dict?idx=3' gives 'dict' when the provider knows the key 'dict', and null
      // for a url without '?'.
      String key = url != null ? stripQuery(url) : null;
      return key != null && instance != null && instance.provider.findDictionary(key) != null ? key : null;
   }

   public static void handleResourceError(Context context) {
      ContextListener.resetCache(context);
   }

   /** The dictionaries are under licence: the catalogue names their product. */
   public boolean isActivated() {
      return isLicenseRequired();
   }

   public boolean isLicensed() {
      return isLicenseRequired();
   }

   /** Free dictionaries with a premium one on offer. */
   public boolean isFreemium() {
      return hasPremium();
   }

   public boolean isStorageReady(Context context) {
      // Needs a cache path whose folder is writable; File.canWrite is false for a folder that does
      // not exist.
      return getCachePathValue() != null && new java.io.File(getCachePathValue()).canWrite();
   }

   /** The catalogue asks for notifications, the word of the day's among them. */
   public boolean isWotdEnabled() {
      return provider.isNotificationsEnabled();
   }

   /** The catalogue gives a trial, which the WordNet edition's later installs don't get. */
   public boolean isTrialPending() {
      return isTrialAllowed() && !isWordNetEnabled();
   }

   /** Reads the licence registry again from its file. */
   public void refreshState() {
      LicenseManager.getInstance(provider.getContext()).loadRegInfo();
   }

   public boolean shouldNotifyTrial() {
      return isTrialPending() && !IxbeToApp.isPremiumVersion(provider.getContext());
   }

   /** Closes the dictionary and drops every lookup. */
   public void reset() {
      // Closes the dictionary first, then removes the posted runner and the queue, so no waiting
      // lookup starts against the closed dictionary.
      closeProvider();
      resetState(provider.getContext());
   }

   /** Opens the active dictionary again. */
   public void initialize() {
      DictionaryInfo active = getActiveDictionary(provider.getContext());
      DictionaryInfo[] list = getDictionaries();
      // Compares by identity, so this relies on getActiveDictionary returning an element of the
      // same array.
      for (int i = 0; i < list.length; i++) {
         if (list[i] == active)
            openEntryAt(i);
      }
   }

   public static SearchManager getSearchManager(Context context) {
      return getInstance(context);
   }

   public static void clearCache(Context context) {
      resetCache(context);
   }

   public static int parseWordIndex(String uriString) {
      return parseIndex(uriString);
   }

   public void submitListener(ContextListener listener) {
      enqueue(listener);
   }

   public void submitRequest(ContextListener listener) {
      enqueue(listener);
   }

   public void runRequest(ContextListener listener) {
      enqueue(listener);
   }

   public void load(ContextListener listener) {
      enqueue(listener);
   }

   public void cancelLoad(ContextListener listener) {
      removeListener(listener);
   }

   public void cancel(ContextListener listener) {
      removeListener(listener);
   }

   public String getWordAt(int index) {
      return provider.getWordById(index);
   }

   public String getTextAt(int index) {
      return provider.getWordById(index);
   }

   public String getHeadwordAt(int index) {
      return provider.getWord(index);
   }

   public Section getDictionary() {
      return provider.getInfo();
   }

   public String getCurrentDictionaryId() {
      return getCurrentDictionaryName();
   }

   public String getCurrentDictionaryKey() {
      return getCurrentDictionaryName();
   }

   public int getDictionaryCount() {
      return getDictionaries().length;
   }

   public boolean isLoaded() {
      return provider.isReady();
   }

   public int getTrialDays() {
      return provider.getTrialDays();
   }

   // The store SKUs of the catalogue

   /** The app's key in the catalogue: the public key its store purchases are signed with. */
   public String getAppSku() {
      return provider.getAppKey();
   }

   public String getDefaultWeeklySku() {
      return provider.getInAppIdWeekly();
   }

   public String getDefaultMonthlySku() {
      return provider.getInAppIdMonthly();
   }

   public String getDefaultYearlySku() {
      return provider.getInAppIdMonthPromo();
   }

   public String getDefaultMonthlyPromoSku() {
      return provider.getInAppIdMonthlyPromo();
   }

   public String getDefaultQuarterlySku() {
      return provider.getInAppIdQuarterly();
   }

   public String getDefaultQuarterlyPromoSku() {
      return provider.getInAppIdQuarterlyPromo();
   }

   public String getDefaultYearlySubscriptionSku() {
      return provider.getInAppIdYearly();
   }

   public String getAlternateYearlySku() {
      return provider.getInAppIdMonthChargedYearly();
   }

   public String getSecondaryYearlySku() {
      return provider.getInAppIdYearly20();
   }

   public String getExtraYearlySku() {
      return provider.getInAppIdYearlyMonthlyIntroPrice();
   }

   public String getDefaultYearlyPromoSku() {
      return provider.getInAppIdYearlyPromo();
   }

   public String getAlternateYearlyPromoSku() {
      return provider.getInAppIdMonthChargedYearlyPromo();
   }

   public String getSecondaryYearlyPromoSku() {
      return provider.getInAppIdYearly20Promo();
   }

   public String getDefaultOneTimeSku() {
      return provider.getInAppId();
   }

   public String getAlternateOneTimePromoSku() {
      return provider.getInAppIdYearly10Promo();
   }

   public String getAlternateSubscriptionSku() {
      return provider.getInAppIdTrial();
   }

   public String getDefaultOneTimePromoSku(Context context) {
      return provider.getInAppPersonalPromo();
   }

   // The licence: a dictionary with a product config is sold; its codes are the permit's

   public boolean isLicenseRequired() {
      return getProductConfig() != null;
   }

   public int getPermitCodeA() {
      // Precondition isLicenseRequired: without a product config, these calls throw
      // NullPointerException.
      return getProductConfig().getProductId();
   }

   public int getPermitCodeB() {
      return getProductConfig().getSiteId();
   }

   public DictionaryProvider.ProductConfig getRegistrationData() {
      return getProductConfig();
   }

   public int getPersonalInterval() {
      return provider.getPersonalPromoInterval();
   }

   /** The charset of the open dictionary, which word-list matching encodes words with. */
   public String getLanguage() {
      return provider.getEncoding();
   }

   /** The language code of the open dictionary, null when none is open. */
   public String getCurrentLanguage() {
      DictionaryInfo current = provider.findDictionary(getCurrentDictionaryName());
      return current != null ? current.getCode() : null;
   }

   private ContextListener listener;

   /** The flashcard screen's lookup: setting one drops the one before and looks the new one up. */
   public ContextListener getListener() {
      return listener;
   }

   public void setListener(ContextListener l) {
      // Removes the previous lookup from wherever it sits, whether running or waiting, before
      // queueing the new one.
      if (listener != null)
         removeListener(listener);
      listener = l;
      enqueue(l);
   }

   /** Dictionary flashcards come in the word list's order, and articles scroll rather than page. */
   public boolean isShuffled() {
      return false;
   }

   public boolean isScrollMode() {
      return false;
   }

   /** The about screen's dictionary is the open one, so opening and preparing it is done. */
   public void open() {
   }

   public void prepare() {
   }

   /** The first and last entry of the open dictionary. */
   public int getFirstPage() {
      return 0;
   }

   public int getLastPage() {
      // Gives -1 when the open dictionary has no entries.
      return getWordCount() - 1;
   }

   /** The title of the open dictionary. */
   public String getHeadword() {
      DictionaryInfo current = provider.findDictionary(getCurrentDictionaryName());
      return current != null ? current.getName() : getCurrentDictionaryName();
   }

   /** The dictionary files hold no start position of their own. */
   public DictionaryProvider.StartPosition getStartPosition() {
      return null;
   }

   /** A purchase gives premium access. */
   public boolean isPurchased() {
      return IxbeToApp.hasPremiumAccess(provider.getContext());
   }

   /** The front matter of the open dictionary (header section 2). */
   public ArticleLayout getFrontMatter() throws ParseException2 {
      return provider.getDefaultDictionary();
   }

   /** The back matter of the open dictionary (header section 3). */
   public ArticleLayout getBackMatter() throws ParseException2 {
      return provider.getCurrentDictionary();
   }

   public String getDbDirectory() {
      return provider.getCachePath();
   }

   public String getDownloadDir() {
      return provider.getCachePath();
   }

   /** Without a licence to check, the registry's trial has no end. */
   public boolean isUnlimited() {
      return !isLicenseRequired();
   }

   public boolean isTrialAllowed() {
      return getTrialDays() > 0;
   }

   /** The cache folder of the dictionary opened last. */
   public String getLastOpenDict() {
      return provider.getCachePath();
   }

   /** Dictionary files in the cache folder that the catalogue doesn't name. */
   public boolean hasUserDictionaries() {
      // Scans only the top level of the cache folder, by the '.pdb' suffix; a null path or an
      // unreadable folder gives false.
      String[] files = provider.getCachePath() != null ? new java.io.File(provider.getCachePath()).list() : null;
      if (files != null) {
         for (String file : files) {
            if (file.endsWith(".pdb") && provider.findDictionary(file) == null)
               return true;
         }
      }
      return false;
   }

   /** After the cache is cleared: no lookup runs or waits any more. */
   public static void resetState(Context context) {
      SearchManager manager = getInstance(context);
      // The posted runner is removed before the fields are cleared so that it cannot start a
      // dropped lookup; the listeners' parent links are left as they are.
      manager.handler.removeCallbacks(manager.pendingRunner);
      manager.current = null;
      manager.pendingHead = null;
   }

   // The screens' view of the catalogue: ads, offers, notifications and the offline copy
   public String getAdConfig() {
      return provider.getAdUnitId();
   }

   public String getSpecialOffer() {
      return provider.getInAppPersonalPromo();
   }

   public String getAdLayoutKey() {
      return provider.getAdIdAdmobNative();
   }

   public String getRemoveBannerAdId() {
      return provider.getAdUnitId();
   }

   public String getProductInfoUrl() {
      return provider.getHomeUrl();
   }

   /** A sold dictionary without a trial: its buy screen and counter are the short ones. */
   public boolean isSpecialVersion() {
      return !isTrialAllowed();
   }

   public boolean isTrialCounterHidden() {
      return isSpecialVersion();
   }

   public boolean isFullVersion() {
      return hasPremium();
   }

   public boolean isEnabled() {
      return isTrialAllowed();
   }

   public boolean isFullBuyNeeded() {
      return !isPurchased();
   }

   public boolean isCustomNotificationEnabled() {
      return provider.isNotificationsEnabled();
   }

   public String getCustomNotificationTitle() {
      return getDictionaryTitle();
   }

   public String getActiveBook() {
      return getCurrentDictionaryKey();
   }

   /** Whether the offline copy of a dictionary is in the download folder (its online cache is a folder of that name). */
   public boolean isDownloaded(String key) {
      // With a null download dir, File resolves key against the working directory.
      return new File(getDownloadDir(), key).isFile();
   }

   /** Drops the partial downloads, so the next download starts afresh. */
   public void resetDownload() {
      // Only top-level names ending in '.part' are deleted; failed deletes are ignored, and an
      // unreadable folder leaves nothing to do.
      File[] parts = new File(getDownloadDir()).listFiles();
      if (parts != null)
         for (File part : parts)
            if (part.getName().endsWith(".part"))
               part.delete();
   }

   /** Readies the download folder, then hands over to the download service through onReady. */
   public void downloadDatabase(Runnable onReady) {
      // onReady runs whether or not mkdirs managed to create the folder.
      new File(getDownloadDir()).mkdirs();
      onReady.run();
   }
}
