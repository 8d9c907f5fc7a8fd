/*
 * Hosts every main screen in the container R.id.k0, swapping screens with replace transactions
 * that mostly go onto the back stack. Outside intents (search, view urls, notification actions,
 * clipboard lookups) reach handleIntent from onCreate on a fresh start and from onNewIntent later.
 * Most of them end in openArticle, which builds an ArticleFragment for a dictionary url and then
 * asks PromoManager which pop-up to run. Local broadcasts are received between onCreate and
 * onDestroy; a search that arrives while the state is saved waits in pendingSearchText until
 * onResume. Purchase and license changes all end in refreshPurchaseUi.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

import app.dict.DictRequest;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;
import app.promo.PromoManager;
import app.purchase.AppPromoDialogFragment;
import app.purchase.BuyFragment;
import app.purchase.CacheDialog;
import app.purchase.MonthlyOfferDialog;
import app.purchase.RemoveAdsDialog;
import app.purchase.ShareUtils;
import app.purchase.YearlyOfferDialog;
import app.purchase.YearlyPriceDialog;
import app.ui.DictionaryUrls;
import app.ui.DrawerSettingsFragment;
import app.ui.LookupHelpDialogFragment;
import app.ui.RateDialogFragment;
import app.device2.DeviceInfo;
import app.device2.DensityUtils;
import com.fenlerel.ixbeto.monetization.SkuType;
import com.fenlerel.ixbeto.notifications.Notificator;
import com.fenlerel.ixbeto.viewer.views.SearchView;
import helpers.DialogHelper;
import helpers.ImageUtils;

/**
 * The main screen: toolbar, drawer, search header and the fragment container that hosts home,
 * the word list, the article and the other screens; it answers the intents that open words.
 */
public class MainActivity extends BaseLicenseActivity implements IxbeToApp.FragmentCallback,
        BookmarksFragment.OnEntryOpenedListener, SavedWordsFragment.OnWordSelectedListener, HomeFragment.NoAdsListener,
        YearlyPriceDialog.DismissListener, YearlyOfferDialog.OfferListener {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private MenuAdapter menuAdapter;
    private View headerView;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private SearchView searchView;
    private ViewGroup contentContainer;
    private final NotificationPermissionHelper notificationPermission = new NotificationPermissionHelper();
    /**
     * Called each time openLastDictionary finishes opening a dictionary; setUpdateListener also
     * calls it at once when a dictionary is already loaded.
     */
    private SearchManager.SearchCallback updateListener;
    /**
     * Holds a search that arrived while fragment transactions were not allowed; onResume consumes
     * it once.
     */
    private String pendingSearchText;

    /** True when no dictionary file of the catalogue lies in the download folder. */
    public static boolean isNoDictionaryDownloaded(Context context) {
        SearchManager manager = SearchManager.getInstance(context);
        String dir = manager.getDbDirectory();
        // The first catalogue key found as a file returns false. A null download folder skips
        // every file check and an empty catalogue skips the loop, so both count as nothing
        // downloaded.
        for (DictionaryInfo info : manager.getDictionaries()) {
            if (dir != null && new File(dir, info.getKey()).isFile())
                return false;
        }
        return true;
    }

    public static boolean canWorkOffline(Context context) {
        return !isNoDictionaryDownloaded(context);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenlerel.ixbeto.intent.action.DB_SIZE".equals(action)) {
                // The size extra defaults to 0 when it is missing.
                DialogHelper.showDownloadDialog(MainActivity.this, getCurrentFragment(), intent.getLongExtra("extra-db-size", 0));
            } else if ("com.fenlerel.ixbeto.intent.action.DOWNLOAD_COMPLETED".equals(action)) {
                openLastDictionary(); // from the downloaded file now, as a new start does
                // The current screen then refreshes its content against the dictionary just
                // opened.
                if (getCurrentFragment() instanceof BaseAdFragment)
                    ((BaseAdFragment) getCurrentFragment()).refreshContent();
            } else if ("com.fenlerel.ixbeto.intent.action.ACTION_UPDATE_DATABASE".equals(action)) {
                DialogHelper.showUpdateDialog(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        startDownloadService("com.fenlerel.ixbeto.START");
                    }
                });
            } else if ("com.fenlerel.ixbeto.intent.action.OPEN_DICTIONARY".equals(action)) {
                String text = intent.getStringExtra("com.fenlerel.ixbeto.preview.extra.SEARCH_TEXT");
                // After the state is saved, committing a fragment transaction throws
                // IllegalStateException, so the search waits.
                if (getSupportFragmentManager().isStateSaved())
                    pendingSearchText = text; // opened once the screen resumes
                else
                    searchWord(text, false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Calling syncState after the listener is attached makes the toggle icon match the
        // drawer's current open or closed state.
        drawerToggle.syncState();

        ListView drawerList = findViewById(R.id.drawer_list);
        menuAdapter = new MenuAdapter(this);
        drawerList.setAdapter(menuAdapter);
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            // The drawer list's item id is the menu code that openMenuItem switches on.
            openMenuItem((int) id);
        });

        headerView = findViewById(R.id.header);
        leftIcon = findViewById(R.id.left_icon);
        // An empty path after "//bookmarks" opens the bookmark root.
        leftIcon.setOnClickListener(v -> onFragmentResult(null, "//bookmarks"));
        rightIcon = findViewById(R.id.right_icon);
        searchView = findViewById(R.id.search_view);
        contentContainer = findViewById(R.id.c3);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenlerel.ixbeto.intent.action.DB_SIZE");
        filter.addAction("com.fenlerel.ixbeto.intent.action.DOWNLOAD_COMPLETED");
        filter.addAction("com.fenlerel.ixbeto.intent.action.ACTION_UPDATE_DATABASE");
        filter.addAction("com.fenlerel.ixbeto.intent.action.OPEN_DICTIONARY");
        // Registered here and unregistered only in onDestroy, so broadcasts are also received
        // while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The last used dictionary is opened on every creation, including recreation after a
        // configuration change.
        openLastDictionary();
        IxbeToApp.updateTttService(this);
        Notificator.refresh(this);
        checkLicense();

        // On recreation the fragment manager restores the screens itself, and the launching intent
        // is not handled a second time.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment(), false);
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just handled.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IxbeToApp.markForeground();
        IxbeToApp.hideTttService(this);
        FeaturedWordsWidget.startWotdServiceIfEnabled(this);
        // An empty action is passed, so nothing extra runs after the permission request.
        notificationPermission.requestIfNeeded(this, () -> { });
        if (pendingSearchText != null) {
            String text = pendingSearchText;
            // Cleared before searchWord, so the deferred search runs only once.
            pendingSearchText = null;
            searchWord(text, false);
        }
    }

    @Override
    protected void onPause() {
        IxbeToApp.markBackground();
        IxbeToApp.showTttService(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 321 is the one answered here; the helper's pending action runs whatever the
        // grant result.
        if (requestCode == 321) {
            notificationPermission.runPendingAction();
        }
    }

    private void openLastDictionary() {
        SearchManager manager = SearchManager.getInstance(this);
        String key = IxbeToApp.getLastOpenDictName(this);
        DictionaryInfo[] dictionaries = manager.getDictionaries();
        // Every dictionary whose key equals the last open name is opened, and when none matches
        // nothing is opened. The completion calls updateListener only if one is set by then.
        for (int i = 0; dictionaries != null && i < dictionaries.length; i++) {
            if (dictionaries[i].getKey().equals(key)) {
                manager.openDictionaryAt(i, new Runnable() {
                    @Override
                    public void run() {
                        if (updateListener != null)
                            updateListener.onDictionaryLoaded();
                    }
                });
            }
        }
    }

    /** The url that looks up a text in the active dictionary. */
    private String buildSearchUrl(String text) {
        DictRequest request = new DictRequest();
        request.setText(text);
        request.setLocateMethod((byte) 2);
        // The url is the active dictionary's key, then "?", then the request's text form: the
        // "dict?request" form that ArticleFragment parses.
        return SearchManager.getInstance(this).getActiveDictionary(this).getKey() + "?" + request;
    }

    void handleIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or an intent without an action does nothing.
        if (action == null)
            return;
        switch (action) {
            case Intent.ACTION_SEARCH:
                // voice search hands its words over as the recognizer's results
                ArrayList<String> spoken = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The first recognizer result is used when there is one; otherwise the "query"
                // extra, as ActionProcessTextActivity sends it, is searched.
                searchWord(spoken != null && !spoken.isEmpty() ? spoken.get(0) : intent.getStringExtra("query"), false);
                break;
            case Intent.ACTION_VIEW:
            case "com.fenlerel.ixbeto.intent.action.DICTIONARY_SEARCH":
            case "com.fenlerel.ixbeto.intent.action.LOCATE":
                // The data string is opened as a dictionary url; an intent without data is
                // ignored.
                if (intent.getData() != null)
                    openArticle(intent.getDataString());
                break;
            case "com.fenlerel.ixbeto.intent.action.CACHE_INDEX_DIALOG":
                showCacheIndex();
                break;
            case "com.fenlerel.ixbeto.intent.action.SHOW_LOOKUP":
                DeviceInfo.requestOverlayPermission(this);
                break;
            case "com.fenlerel.ixbeto.intent.action.REMOVE_ADS":
                hideAds();
                break;
            case "com.fenlerel.ixbeto.intent.action.WOTD":
            case "com.fenlerel.ixbeto.intent.action.BUY":
            case "com.fenlerel.ixbeto.intent.action.BULK_PROMO":
            case "com.fenlerel.ixbeto.intent.action.PERSONAL_PROMO":
                // Every notification action is logged as opened before its screen is shown.
                PremiumCardTracker.logNotificationOpened(this, action);
                if (!"com.fenlerel.ixbeto.intent.action.WOTD".equals(action))
                    showPurchaseOffer(action);
                else
                    showWordOfDayDialog(System.currentTimeMillis()); // the day's word, as the home card opens it
                break;
            case "com.fenlerel.ixbeto.intent.action.TTT":
            case "com.fenlerel.ixbeto.intent.action.ACTION_TTT_CLIPBOARD":
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                // Only the first clip item's text is searched; an empty clipboard or a clip
                // without text does nothing.
                if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
                    searchWord(clip.getItemAt(0).getText().toString(), false);
                break;
            default:
                break;
        }
    }

    private Fragment getCurrentFragment() {
        // The current screen is whatever fragment occupies R.id.k0.
        return getSupportFragmentManager().findFragmentById(R.id.k0);
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.k0, fragment);
        // Without the back stack, Back cannot return to the replaced screen; in this class only
        // the home screen is shown that way.
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    private void openMenuItem(int id) {
        switch (id) {
            case 301: // the theme is picked in the settings
            case 100:
                showFragment(new DrawerSettingsFragment(), true);
                break;
            case 101:
                showFragment(new SavedWordsFragment(), true);
                break;
            case 102:
                startDownloadService("com.fenlerel.ixbeto.START");
                break;
            case 104:
                showPurchaseOffer("Drawer_Status");
                break;
            case 201:
                SearchManager manager = SearchManager.getInstance(this);
                // Cycles to the next dictionary, wrapping around: with 3 dictionaries and selected
                // id 2, (2 + 1) % 3 opens index 0. With one or no dictionary nothing happens.
                if (manager.getDictionaryCount() > 1)
                    manager.openDictionaryAt((manager.getSelectedDictionaryId() + 1) % manager.getDictionaryCount(), null);
                break;
            case 202:
                ShareUtils.shareApp(this);
                break;
            case 501:
                openHelp();
                break;
            case 504:
                showAboutDialog();
                break;
            default:
                break;
        }
    }

    private void startDownloadService(String action) {
        // setPackage makes the service intent explicit, which startService requires on Android 5.0
        // and later.
        startService(new Intent(action).setPackage(getPackageName()));
    }

    // Chrome the screens set up.

    public void clearToolbarMenu() {
        invalidateOptionsMenu();
    }

    public void setDrawerIndicator(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    public void setHeaderVisible(boolean visible) {
        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public View getHeaderView() {
        return headerView;
    }

    public ViewGroup getContentContainer() {
        return contentContainer;
    }

    public void setLayoutRightMargin(int px) {
        // The container's layout params must be margin params; setting them again makes the new
        // margin take effect in the next layout.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) findViewById(R.id.k0).getLayoutParams();
        params.rightMargin = px;
        findViewById(R.id.k0).setLayoutParams(params);
    }

    public void hideSearchPanel() {
        searchView.setVisibility(View.GONE);
    }

    public void showSearchView() {
        searchView.setVisibility(View.VISIBLE);
    }

    public SearchView getSearchView() {
        return searchView;
    }

    /** Typing filters the word list; a submitted word opens its article. */
    public void configureSearchView(SearchView view) {
        view.setVisibility(View.VISIBLE);
        view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchWord(query, false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Fragment list = getSupportFragmentManager().findFragmentById(R.id.k0);
                // Typing into an open list refilters it. Otherwise the first non-empty text pushes
                // a new list screen, and clearing the box with no list open does nothing.
                if (list instanceof BaseListFragment)
                    ((BaseListFragment) list).setQuery(newText);
                else if (newText.length() > 0)
                    showFragment(BaseListFragment.newInstance(newText), true);
                return true;
            }
        });
    }

    public ImageView getLeftIcon() {
        return leftIcon;
    }

    public ImageView getRightIcon() {
        return rightIcon;
    }

    /** Ads are off for this edition: there is no ad panel to show. */
    public void showAdPanel() {
    }

    public void updateLanguageSwitch() {
        invalidateOptionsMenu();
    }

    public void setUpdateListener(SearchManager.SearchCallback listener) {
        updateListener = listener;
        // A listener set after the dictionary has loaded is called at once, since the load it
        // would wait for already happened.
        if (SearchManager.getInstance(this).isLoaded())
            listener.onDictionaryLoaded();
    }

    // Screens.

    public void showRecent(View.OnClickListener listener) {
        // Opens the saved-words screen on the back stack.
        showFragment(new SavedWordsFragment(), true);
    }

    public void showRecentWords(Object unused, int index) {
        SavedWordsFragment fragment = new SavedWordsFragment();
        Bundle args = new Bundle();
        // The index reaches the screen as its "position" argument.
        args.putInt("position", index);
        fragment.setArguments(args);
        showFragment(fragment, true);
    }

    public void showCacheIndex() {
        new CacheDialog().show(getSupportFragmentManager(), "CacheDialog");
    }

    /** The lookup card's help, asked for: its settings link opens the tap-to-translate settings. */
    public void showSearchDialog() {
        LookupHelpDialogFragment.newInstance(null, null, true).show(getSupportFragmentManager(), LookupHelpDialogFragment.TAG);
    }

    public void showTttSettings() {
        showFragment(TTTSettingsFragment.newInstance(), true);
    }

    public void showAboutDialog() {
        showFragment(AboutDictionaryFragment.newInstance(SearchManager.getInstance(this).getCurrentDictionaryName()), true);
    }

    public void showWordOfDayDialog(long date) {
        showFragment(DatePageFragment.newInstance(date), true);
    }

    /** An opened article may bring the pop-up whose turn it is (PromoManager's rotation). */
    public void openArticle(String url) {
        // Every opened article is a new back-stack entry, and the pop-up runs after the
        // transaction is committed.
        showFragment(ArticleFragment.newInstance(url), true);
        runDialogAction(PromoManager.getPopupType(this), "Article");
    }

    @Override
    public void onFragmentResult(Fragment fragment, String result) {
        if (result == null)
            return;
        if (result.startsWith("//bookmarks")) {
            // "//bookmarks/2/0" gives the path [2, 0], and a bare "//bookmarks" gives an empty
            // path for the root. Each part between slashes must be an integer; empty parts are
            // skipped.
            ArrayList<Integer> path = new ArrayList<>();
            for (String part : result.substring("//bookmarks".length()).split("/")) {
                if (part.length() > 0)
                    path.add(Integer.valueOf(part));
            }
            showFragment(BookmarksFragment.newInstance(path), true);
        } else if (result.contains("?")) {
            openArticle(result);
        } else {
            searchWord(result, false);
        }
    }

    @Override
    public void onEntryOpened(ArrayList<String> words, int idx, String fullPath) {
        // The chosen entry's string is opened as an article url.
        openArticle(words.get(idx));
    }

    @Override
    public void onWordSelected(ArrayList<String> words, int index, String query) {
        openArticle(words.get(index));
    }

    /** Opens the article of a word; a word the dictionary lacks shows the not-found page. */
    public void searchWord(String word, boolean fromLookup) {
        // Null or empty text is ignored.
        if (word != null && word.length() > 0)
            openArticle(buildSearchUrl(word));
    }

    // Offers.

    public void runDialogAction(PromoManager.PromoType type, String source) {
        // Each promo type maps to one action; types not listed do nothing.
        switch (type) {
            case Download:
                startDownloadService("com.fenlerel.ixbeto.START");
                break;
            case GoPremium:
                showPurchaseOffer(source);
                break;
            case NoInternetConnection:
                DialogHelper.showErrorDialog(this);
                break;
            case RemoveAds:
                hideAds();
                break;
            case Rate:
                new RateDialogFragment().show(getSupportFragmentManager(), "RateDialogFragment");
                break;
            case OfferApp:
                AppPromoDialogFragment promo = AppPromoDialogFragment.createPromo("file_commander");
                // createPromo may return null, in which case nothing is shown.
                if (promo != null)
                    promo.show(getSupportFragmentManager(), AppPromoDialogFragment.className);
                break;
            case LicenseAgreement:
                new AlertDialog.Builder(this).setMessage(PromoManager.licenseText)
                        .setPositiveButton(android.R.string.ok, null).show();
                break;
            default:
                break;
        }
    }

    public void showPurchaseOffer(String source) {
        BuyFragment offer = new BuyFragment();
        Bundle args = new Bundle();
        // The source reaches the offer as its "comes-from" argument.
        args.putString("comes-from", source);
        offer.setArguments(args);
        offer.show(getSupportFragmentManager(), BuyFragment.CLASS_NAME);
    }

    public void startBuyFlow(String source) {
        // Starts the one-time purchase.
        startPurchase(SkuType.OneTime);
    }

    /** The yearly plan closed unbought or its offer skipped: the monthly plan is offered instead. */
    @Override
    public void onDismissedWithoutPurchase() {
        new MonthlyOfferDialog().show(getSupportFragmentManager(), MonthlyOfferDialog.TAG);
    }

    @Override
    public void onOfferDeclined() {
        // Declining the yearly offer leads to the same monthly offer as dismissing the yearly
        // plan.
        onDismissedWithoutPurchase();
    }

    /** The remove-ads offer, only to a user who is shown ads. */
    @Override
    public void hideAds() {
        // Users without configured ads get no dialog.
        if (ImageUtils.isAdsConfigured(this))
            new RemoveAdsDialog().show(getSupportFragmentManager(), RemoveAdsDialog.TAG);
    }

    /** "Watch videos" unlock: the rewarded ad stands in unfilled, so the word opens straight away. */
    public void onWordCount(String url, long wotdTime) {
        if (url != null)
            openArticle(url);
        else
            showWordOfDayDialog(wotdTime);
    }

    public void showFeedbackDialog() {
        // The mailto uri carries no address, so the user fills in the recipient; the subject is
        // the activity title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
        startActivity(Intent.createChooser(intent, null));
    }

    // Links.

    public void openWithChooser() {
        // Only the first entry of the url list is opened.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DictionaryUrls.MORE_DICTIONARIES_URLS[0]));
        startActivity(Intent.createChooser(intent, null));
    }

    public void openRatePage() {
        // The market url names this app's own package.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public void openHelp() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SearchManager.getInstance(this).getUserGuideUrl())));
    }

    public void openWebsite() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SearchManager.getInstance(this).getHomeUrl())));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first; other items go to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items keeps an empty menu; the invalidateOptionsMenu calls in
        // clearToolbarMenu and updateLanguageSwitch run this again.
        return true;
    }

    // BaseLicenseActivity hooks.

    @Override
    protected void onPremiumLost() {
        refreshPurchaseUi();
    }

    @Override
    protected void onSubscriptionActive() {
        refreshPurchaseUi();
    }

    @Override
    protected void onSubscriptionRenewed() {
        refreshPurchaseUi();
    }

    @Override
    protected void refreshPurchaseUi() {
        // The drawer items are rebuilt first; then the current screen is told the purchase state
        // changed and refreshes its banner.
        menuAdapter.rebuildItems();
        Fragment current = getCurrentFragment();
        if (current instanceof BaseAdFragment) {
            ((BaseAdFragment) current).onPurchaseStateChanged();
            ((BaseAdFragment) current).refreshAdBanner();
        }
    }

    @Override
    protected void onLicenseRevalidated() {
        refreshPurchaseUi();
    }

    @Override
    protected boolean shouldCheckPurchases() {
        // Purchases are always checked for this activity.
        return true;
    }
}
