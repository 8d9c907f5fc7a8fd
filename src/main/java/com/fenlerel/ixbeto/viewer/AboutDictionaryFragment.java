/*
 * Shows an about page for one dictionary, either as an AlertDialog built in onCreateDialog or as
 * an embedded view built in onCreateView. Both paths inflate the layout through createArticleView
 * and pull headword, page range and front/back matter from the shared SearchManager via
 * loadDictionaryState. They then call buildArticleDocument, which assembles those pieces with a
 * licence status line into an ArticleLayout tree for the ArticleView. When the requested
 * dictionary id differs from the one SearchManager currently holds, an AboutDictionaryLoader is
 * queued, and its onLoaded reloads state and either re-shows the dialog or rebuilds the embedded
 * document. Tap counters on the version label and the debug area reveal diagnostics.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msconnect.DebugInfoView;
import com.fenlerel.ixbeto.viewer.views.ArticleView;

import app.billing.BillingManager;
import app.codec.ArticleLayout;
import app.codec.TextStyle;
import config.AppConfig;
import app.device.DeviceIdStore;
import app.dictionary.config.ContextListener;
import app.dictionary.config.DictionaryProvider;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.device2.DensityUtils;
import app.install.InstallInfo;
import install.IntroPrefs;
import app.errors.ParseException2;
import app.selection.LoadCallback;
import app.ui.DictionaryUrls;
import app.ui.ThemeActivity;

import java.util.Calendar;

public class AboutDictionaryFragment extends DialogFragment implements View.OnClickListener
{
    /**
     * These fields are filled by loadDictionaryState and read by buildArticleDocument and
     * setHighlightColor, so state must be loaded before the document is built.
     */
    ArticleView articleView;
    ArticleLayout frontMatter;
    ArticleLayout backMatter;
    int firstPage;
    int lastPage;
    String headword;

    private String dictionaryId;
    private int versionClicks = 0;
    private int debugClicks = 0;
    private TextView versionText;
    private Button debugButton;
    private DebugInfoView debugInfoView;

    /**
     * Writes the prefix string immediately followed by the current calendar year, with no
     * separator. For example, prefix "P" and year Y give "PY". It does nothing when the view with
     * that id is absent or is not a TextView, as in the alternative layout.
     */
    private void setCopyrightYear(View layout) {
        View textView = layout.findViewById(R.id.h0);
        if (textView instanceof TextView) {
            String prefix = getString(R.string.a1);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            ((TextView) textView).setText(String.format("%s%d", prefix, year));
        }
    }

    /**
     * Resolves a single theme attribute to a colour, falling back to 0xFF0000 when the theme does
     * not define it. The TypedArray is recycled because Android pools these arrays.
     */
    static int resolveColor(Context mContext, int attr) {
        int[] attrs = new int[]{attr};
        TypedArray ta = mContext.getTheme().obtainStyledAttributes(attrs);
        int color = ta.getColor(ta.getIndex(0), 0xFF0000);
        ta.recycle();
        return color;
    }

    /**
     * Re-reads the id from the fragment arguments on every call. The field only keeps the last
     * value when there are no arguments.
     */
    private String getDictionaryId() {
        if (getArguments() != null) {
            dictionaryId = getArguments().getString("dictionaryId");
        }
        return dictionaryId;
    }

    /**
     * Counts taps on the debug area. Every tap from the tenth onward calls populate again. It is
     * wired only when ads are enabled (see createArticleView).
     */
    private void onDebugTap(View view) {
        debugClicks++;
        if (debugClicks >= 10) {
            debugInfoView.populate();
        }
    }

    /**
     * The "dictionaryId" key must match the one read in getDictionaryId. Keeping the id in
     * arguments lets it survive fragment recreation.
     */
    static AboutDictionaryFragment newInstance(String dictId) {
        AboutDictionaryFragment frag = new AboutDictionaryFragment();
        Bundle args = new Bundle();
        args.putString("dictionaryId", dictId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Applies only on phones when the fragment is embedded rather than shown as a dialog. It hides
     * the search panel and content container, shows the header with this page's title and sets a
     * 72dp right margin. The casts require the host to be a MainActivity.
     */
    protected void updateMainActivity() {
        if (!DensityUtils.isTablet(requireActivity()))
            if (getDialog() == null) {
                ((MainActivity) getActivity()).hideSearchPanel();
                ((MainActivity) getActivity()).setDrawerIndicator(true);
                ((MainActivity) getActivity()).getContentContainer().setVisibility(View.GONE);
                ((MainActivity) getActivity()).setLayoutRightMargin((int) DensityUtils.dpToPx(72));
                ((MainActivity) getActivity()).setHeaderVisible(true);
                ((MainActivity) getActivity()).setTitle(R.string.V);
                ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
                ((MainActivity) getActivity()).getHeaderView().setVisibility(View.VISIBLE);
            }
    }

    /**
     * Opens the search manager, reads the first and last page, calls prepare, then reads the front
     * matter, back matter and headword. On the first call only, while DeviceIdStore has no
     * instance, it records install info and initializes the store. The start page and entry
     * default to firstPage and lastPage unless the provider supplies a start position. All values
     * are narrowed to short, so anything above 32767 wraps.
     */
    void loadDictionaryState() throws ParseException2 {
        // Load things into memory

        SearchManager search = SearchManager.getInstance(getActivity());
        search.open();

        firstPage = search.getFirstPage();
        lastPage = search.getLastPage();
        search.prepare();

        frontMatter = search.getFrontMatter();
        backMatter = search.getBackMatter();
        headword = search.getHeadword();

        if (DeviceIdStore.getInstance() == null) {
            int startingPage = firstPage;
            int startingEntry = lastPage;

            DictionaryProvider.StartPosition startPos = search.getStartPosition();

            if (startPos != null) {
                startingPage = startPos.getPage();
                startingEntry = startPos.getOffset();
            }

            InstallInfo.record(getActivity());
            DeviceIdStore.initialize(getActivity(), (short) startingPage, (short) startingEntry,
                    (short) 7, IntroPrefs.isFirstRun(getActivity()), null);
        }
    }

    /**
     * Walks only the sibling chain starting at backMatter, without descending into children. For
     * each type-7 node that has a value at index 1 and a style, it stores the colour in the
     * style's timestamp field. buildArticleDocument calls it with the theme link colour.
     */
    void setHighlightColor(int color) {
        ArticleLayout copy = backMatter;

        while (copy != null) {
            if (copy.getType() == 7) {
                if (copy.getValue(1) != null) {
                    TextStyle ts = copy.getStyle();
                    if (ts != null) {
                        ts.timestamp = color;
                    }
                }
            }
            copy = copy.nextSibling();
        }
    }


    @Override
    public void onClick(View v) {
        // Ten taps on the version text reveal the debug button
        if (v == versionText) {
            // The button appears only on exactly the tenth tap, and only for subscribers. Later
            // taps do nothing because the test is equality.
            versionClicks++;
            if (versionClicks == 10) {
                if (BillingManager.isSubscribed() && debugButton != null) {
                    debugButton.setVisibility(View.VISIBLE);
                }
            }
        } else if (v == debugButton) {
            BillingManager.initialize(getContext());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = IxbeToApp.toContext(getActivity());

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        SearchManager manager = SearchManager.getInstance(getActivity());

        //Check if the dicionary is the same

        if (getDictionaryId() != null && !getDictionaryId().equals(manager.getCurrentDictionaryId())) {
            manager.load(new AboutDictionaryLoader(getDictionaryId()));

            builder.setTitle(R.string.D0);
            builder.setNeutralButton(R.string.p, null);

            return builder.create();
        }

        try {
            loadDictionaryState();

        } catch (ParseException2 err) {
            err.printStackTrace();
            builder.setNeutralButton(R.string.p, null);
            return builder.create();
        }

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated without a parent; builder.setView attaches it to the dialog.
        View layout = createArticleView(inflater, null);

        articleView = layout.findViewById(R.id.a);
        articleView.setSelectionEnabled(false);

        String version;
        try {
            // If the package lookup fails, the version falls back to an empty string, so the label
            // reads the prefix followed by a space.
            version = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }
        versionText = layout.findViewById(R.id.I5);
        if (!context.getPackageName().contains("oxford.minibulgarian"))
            versionText.setText(getString(R.string.G0) + " " + version);
        versionText.setOnClickListener(this);
        debugButton = layout.findViewById(R.id.x);
        if (debugButton != null) {
            debugButton.setOnClickListener(this);
        }

        TextView linkText = layout.findViewById(R.id.a2);
        // The "more dictionaries" link is hidden when no URLs are configured.
        if (DictionaryUrls.MORE_DICTIONARIES_URLS == null) {
            linkText.setVisibility(View.GONE);
        }

        builder.setView(layout);

        try {
            // articleView must already be assigned above, because buildArticleDocument hands the
            // finished tree to it.
            buildArticleDocument(context);
        } catch (ParseException2 err) {
            err.printStackTrace();
            builder.setNeutralButton(R.string.p, null);
            return builder.create();
        }

        builder.setNeutralButton(R.string.p, null);

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog()) return super.onCreateView(inflater, container, savedInstanceState);
        container.removeAllViews();

        View parent = getActivity().findViewById(R.id.c3);
        if (parent != null) {
            // On tablets the c3 panel is hidden here; on phones onStart hides it, so it ends up
            // hidden either way.
            if (DensityUtils.isTablet(requireActivity())) {
                parent.setVisibility(View.GONE);
            }
        }

        setHasOptionsMenu(false);
        ((MainActivity) getActivity()).clearToolbarMenu();

        View layout = createArticleView(inflater, null);

        articleView = layout.findViewById(R.id.a);
        articleView.setSelectionEnabled(false);

        SearchManager manager = SearchManager.getInstance(getActivity());

        //Check if the dicionary is the same

        if (getDictionaryId() == null || getDictionaryId().equals(manager.getCurrentDictionaryId())) {
            try {
                loadDictionaryState();
            } catch (ParseException2 err) {
                err.printStackTrace();
            }
        } else {
            manager.load(new AboutDictionaryLoader(getDictionaryId()));
        }

        try {
            // Any exception is caught here, including failures from fields not yet filled while a
            // load is pending.
            buildArticleDocument(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Context context = IxbeToApp.toContext(getActivity());
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }
        versionText = layout.findViewById(R.id.I5);
        if (!context.getPackageName().contains("oxford.minibulgarian"))
            versionText.setText(getString(R.string.G0) + " " + version);
        versionText.setOnClickListener(this);
        debugButton = layout.findViewById(R.id.x);
        if (debugButton != null) {
            debugButton.setOnClickListener(this);
        }
        if (!context.getPackageName().contains("oxford.minibulgarian"))
            versionText.setText(getString(R.string.G0) + " " + version);

        TextView linkText = layout.findViewById(R.id.a2);
        if (DictionaryUrls.MORE_DICTIONARIES_URLS == null) {
            linkText.setVisibility(View.GONE);
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the host chrome on every resume, because other screens may have changed it in
        // the meantime.
        updateMainActivity();

    }

    @Override
    public void onStart() {
        super.onStart();
        View parent = getActivity().findViewById(R.id.c3);
        if (parent != null) {
            if (!DensityUtils.isTablet(requireActivity())) {
                parent.setVisibility(View.GONE);
            }
        }
    }

    View createArticleView(LayoutInflater inflater, ViewGroup container) {
        Context context = IxbeToApp.toContext(getActivity());

        View layout;

        if (context.getPackageName().contains("oxford.minibulgarian"))
            layout = inflater.inflate(R.layout.b, container, false);
        else {
            layout = inflater.inflate(R.layout.a, container, false);
            setCopyrightYear(layout);
        }

        debugInfoView = layout.findViewById(R.id.i0);

        if (IxbeToApp.isAdEnabled(context)) {
            layout.findViewById(R.id.b).setOnClickListener(this::onDebugTap);
        }

        ArticleView v = layout.findViewById(R.id.a);
        v.setSelectionEnabled(false); // no selection, just links

        ArticleBitmapProvider provider = new ArticleBitmapProvider(getActivity(),
                getActivity().getWindowManager().getDefaultDisplay());

        v.setImageLoader(provider);
        v.setImageDrawer(provider);
        v.setOnLinkListener(new ArticleView.LinkListener() {
            @Override
            public void onLinkClicked(String link, String what, LoadCallback loadCallback) {
                if (link != null && link.startsWith("www."))
                    link = "http://" + link;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }

            @Override
            public void onLinkSelected(String link, String what) {
            }
        });

        return layout;
    }

    /**
     * Returns the status text from the first matching case: special edition gives z0; purchased
     * gives an empty string; premium gives z0; a trial of zero or fewer days gives y0; otherwise
     * A0 formatted with the remaining days, so 5 days fills the format with 5.
     */
    String getStatusText() {
        LicenseManager license = LicenseManager.getInstance(getActivity());

        String status;

        if (AppConfig.isSpecialEdition()) {
            status = getString(R.string.z0);
        } else {
            SearchManager sm = SearchManager.getInstance(getActivity());

            if (sm.isPurchased()) {
                status = "";
            } else {
                if (IxbeToApp.isPremiumVersion(getActivity())) {
                    status = getString(R.string.z0);

                } else {
                    int trialDays = license.getTrialDays();
                    if (trialDays <= 0) {
                        status = getString(R.string.y0);

                    } else {
                        String trialFormat = getString(R.string.A0);
                        status = String.format(trialFormat, trialDays);
                    }
                }
            }
        }
        return status;
    }

    /**
     * This is the base text colour, mapped through mapColorForDark. In a light theme it is
     * replaced by textColorSecondary.
     */
    final static long META_COLOR = 0xFFFFFFL;

    /**
     * Builds the document tree in this order: a type-12 section holding the headword, the front
     * matter section, the status paragraph, then the back matter section, with type-10 nodes
     * between them. The node type numbers and style fields are passed to ArticleLayout and
     * TextStyle as they stand. It requires loadDictionaryState to have run and articleView to be
     * set.
     */
    void buildArticleDocument(Context context) throws ParseException2 {
        ArticleLayout meta = ArticleLayout.createRoot(0);

        // create article section

        ArticleLayout section = meta.child(12);

        TextStyle sectionStyle = TextStyle.create();
        sectionStyle.channel = 2;
        sectionStyle.setFlags = 4;
        section.setStyle(sectionStyle);

        ArticleLayout headwordBlock = section.child(13);
        headwordBlock.addText(4, headword);

        TextStyle attrStyle = TextStyle.create();
        attrStyle.styleBits = 2;
        attrStyle.channel = 2;
        attrStyle.pitch = 2;
        attrStyle.altPitch = 2;
        attrStyle.speed = 2;
        attrStyle.tempo = 2;

        attrStyle.setFlags = 70;

        ArticleLayout front = meta.addSection(frontMatter);
        front.setStyle(attrStyle);

        ArticleLayout space = meta.child(10);

        TextStyle vis1 = TextStyle.create();
        vis1.channel = 2;
        vis1.setFlags = 4;
        ArticleLayout para1 = meta.child(2);
        para1.setStyle(vis1);

        ArticleLayout block1 = para1.child(1);
        block1.setText(getStatusText());

        space = meta.child(10);
        TextStyle aud1 = TextStyle.create();
        aud1.pitch = 2;
        aud1.altPitch = 2;
        aud1.tempo = 2;
        aud1.speed = 2;
        aud1.setFlags = 2;

        ArticleLayout group2 = meta.addSection(backMatter);
        group2.setStyle(aud1);

        space = meta.child(10);
        TextStyle para = TextStyle.create();
        para.timestamp = ThemeActivity.mapColorForDark(ThemeActivity.isDarkTheme(getActivity()), META_COLOR);
        para.setFlags = 512;
        meta.setStyle(para);

        if (!ThemeActivity.isDarkTheme(getActivity())) {
            meta.getStyle().timestamp = resolveColor(context, android.R.attr.textColorSecondary);
        }

        articleView.setDocument(meta);
        // Applied after setDocument, so the back matter nodes already hold their styles when their
        // colour is replaced.
        setHighlightColor(resolveColor(context, android.R.attr.textColorLink));
    }

    /**
     * Queued through SearchManager.load when the requested dictionary is not the current one. Its
     * callbacks use the host activity as their context.
     */
    class AboutDictionaryLoader extends ContextListener {

        AboutDictionaryLoader(String dictId) {
            super(dictId);
        }

        @Override
        protected Context getListenerContext() {
            return AboutDictionaryFragment.this.getActivity();
        }

        @Override
        public void onLoaded() {

            // Ignores completions for any dictionary other than the one this fragment shows, for
            // example when another load finished first.
            if (!getDictionaryId().equals(SearchManager.getInstance(getActivity()).getCurrentDictionaryId())) {
                return;
            }

            if (isAdded()) {
                try {
                    loadDictionaryState();
                } catch (ParseException2 err) {
                    handleError(err);
                }
            } else {
                return;
            }

            // In dialog mode the dialog is shown afresh, so onCreateDialog now finds the matching
            // dictionary and builds the full content instead of the placeholder.
            if (getDialog() != null) {
                dismiss();
                show(getFragmentManager(), "AboutDictionaryFragment");

            } else {
                // Embedded mode rebuilds in place, looking up the ArticleView from the fragment's
                // view if the field was never set.
                if (articleView == null) {
                    articleView = getView().findViewById(R.id.a);

                }
                try {
                    buildArticleDocument(getActivity());
                    articleView.updateScrollPosition();
                    articleView.setBackgroundColor(Color.WHITE);
                } catch (ParseException2 err) {
                    err.printStackTrace();
                }
            }
        }
    }
}
