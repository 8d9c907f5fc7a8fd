/*
 * Shows one article per day in a 365-page pager whose last page is the current day, with a date
 * label and previous/next buttons that move one page at a time. positionForDate and
 * dateForPosition convert between pager positions and millisecond times. The adapter's
 * setPrimaryItem updates selectedDate, the label and the article's listener when a page becomes
 * current. An article chosen on a page reaches onItemSelected, which records it as currentUrl and
 * saves the position. The selected date survives recreation through the "date" key, which the
 * arguments and the saved state share, and the fragment must be hosted by MainActivity, whose
 * header restoreChrome sets up.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import helpers.ProgressHelper;
import app.promo.PromoManager;
import app.device2.Connectivity;
import app.device2.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePageFragment extends ArticleViewFragment implements ArticleFragment2.ItemSelectedListener {
    /**
     * Millisecond time of the page in view; the label, the saved position and the saved state all
     * read it.
     */
    private long selectedDate;

    private TextView dateLabel;
    private ImageView nextButton;
    private ImageView prevButton;
    /**
     * Uses the US locale, so month names are in English whatever the device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);

    private LinearLayout contentLayout;

    private ImageView helpButton;

    // The pager holds 365 days; the last page (364) is today.
    private int positionForDate(long date) {
        long now = Calendar.getInstance().getTimeInMillis();
        // Whole days between now and the date, truncated. A date 3.5 days back gives diff 3 and
        // position 361, and any time within the last day maps to 364.
        int diff = (int) ((now - date) / (1000 * 3600 * 24));
        return 364 - diff;
    }

    public static DatePageFragment newInstance(long date) {
        Bundle b = new Bundle();
        b.putLong("date", date);

        DatePageFragment wordFragment = new DatePageFragment();
        wordFragment.setArguments(b);
        return wordFragment;
    }

    public DatePageFragment() {
    }

    private class DatePagerAdapter extends ArticlePagerAdapter {
        private DatePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // Each page's article is built from the date for that position.
            return ArticleFragment2.newInstance(dateForPosition(position));
        }

        @Override
        public int getCount() {
            return 365;
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object){
            // The pager calls this again and again for the same page; the work below runs only
            // when the primary fragment changes.
            if (getCurrentFragment() == object) {
                return;
            }
            // swipeEnabled is off only while the superclass switches the current fragment.
            swipeEnabled = false;

            super.setPrimaryItem(container, position, object);

            swipeEnabled = true;

            selectedDate = dateForPosition(position);

            if (getCurrentFragment() instanceof ArticleFragment2) {
                ArticleFragment2 frag = (ArticleFragment2) getCurrentFragment();
                String url = frag.getPendingUrl();
                // A page that already has a chosen url becomes current at once and stops
                // listening. A page without one listens, so onItemSelected can finish the work
                // later.
                if (!TextUtils.isEmpty(url)) {
                    currentUrl = url;
                    frag.setDateListener(null);

                    ProgressHelper.setExpanded(getActivity(), false);
                    positionSaver.savePosition(url, selectedDate);
                    updateBottomBar();
                } else {
                    frag.setDateListener(DatePageFragment.this);
                }

            }
            updateDateLabel(selectedDate);
        }
    }

    private long dateForPosition(int position) {
        // A long factor keeps the product from overflowing int. Position 360 is four days before
        // now, and 364 is now.
        return Calendar.getInstance().getTimeInMillis() - (364 - position) * (1000L * 3600 * 24);
    }

    @Override
    public void onItemSelected(String key, ArticleFragment source) {
        // Callbacks from pages other than the active one are ignored, so they cannot replace
        // currentUrl.
        if (source == DownloadRegistry.getActive()) {
            currentUrl = key;

            ProgressHelper.setExpanded(getActivity(), false);
            positionSaver.savePosition(key, selectedDate);
            // The bottom bar is updated only while the fragment is attached, since the callback
            // can arrive after removal.
            if (isAdded()) {
                updateBottomBar();
            }
        }
    }

    private void showHelpDialog() {
        if (!isAdded()) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.k2)
                .setMessage(R.string.j2)
                .setPositiveButton(R.string.t, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    private void updateDateLabel(long di) {
        Calendar today = Calendar.getInstance();
        Calendar paramderDate = (Calendar) today.clone();
        paramderDate.setTimeInMillis(di);
        dateLabel.setText(dateFormat.format(paramderDate.getTime()));

        // Next is disabled when the shown day plus one is later than now. Today's page gives a
        // time after now and turns it off; yesterday's gives a time a few milliseconds before now
        // and leaves it on.
        paramderDate.add(Calendar.DAY_OF_MONTH, 1);
        if (paramderDate.after(today)) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

    }

    @Override
    public void restoreChrome() {
        super.restoreChrome();
        ((MainActivity)getActivity()).hideSearchPanel();
        ((MainActivity)getActivity()).setDrawerIndicator(true);
        ((MainActivity)getActivity()).getLeftIcon().setVisibility(View.GONE);
        ((MainActivity)getActivity()).setTitle(R.string.H0);

        ((MainActivity)getActivity()).setHeaderVisible(true);
        // The help button is the activity's shared right header icon; onStop hides it again.
        helpButton = ((MainActivity)getActivity()).getRightIcon();
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Help is not part of the prev/next chain, so after the dialog a help click also reaches
        // super.onClick through the final else.
        if (v == helpButton) {
            showHelpDialog();
        }
        if (v == prevButton) {
            // While offline, if isNoDictionaryDownloaded is false and the host is MainActivity,
            // the tap runs the download promo action instead of changing pages.
            if (!Connectivity.isConnected(getActivity()) && !MainActivity.isNoDictionaryDownloaded(getActivity()) && getActivity() instanceof MainActivity) {
                PromoManager.PromoType promoType = PromoManager.getDownloadType(getActivity(), false);
                ((MainActivity)getActivity()).runDialogAction(promoType, null);
                return;
            }
            // At position 0 the tap does nothing.
            if (currentPosition > 0) {
                pager.setCurrentItem(currentPosition - 1);
                return;
            }
        } else if (v == nextButton) {
            if (!Connectivity.isConnected(getActivity()) && !MainActivity.isNoDictionaryDownloaded(getActivity()) && getActivity() instanceof MainActivity) {
                PromoManager.PromoType promoType = PromoManager.getDownloadType(getActivity(), false);
                ((MainActivity)getActivity()).runDialogAction(promoType, null);
                return;
            }

            // 364 is the last page, which is today.
            if (currentPosition < 364) {
                pager.setCurrentItem(currentPosition + 1);
                return;
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh fragment starts at its argument date, or at now when none is given, and flags
        // that onCreateView must make the first selection. A restored one reads the saved date.
        if (savedInstanceState == null) {
            selectedDate = Calendar.getInstance().getTimeInMillis();
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("date")) {
                    selectedDate = args.getLong("date");
                }
            }
            needsInitialSelect = true;
        } else {
            if (savedInstanceState.containsKey("date")) {
                selectedDate = savedInstanceState.getLong("date");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.h0, container, false);

        contentLayout = v.findViewById(R.id.E1);

        toolbar = v.findViewById(R.id.D5);
        dateLabel = v.findViewById(R.id.r5);
        prevButton = v.findViewById(R.id.M0);
        nextButton = v.findViewById(R.id.N0);

        titleView = v.findViewById(R.id.A5);
        audioButton = v.findViewById(R.id.G0);
        audioProgressBar = v.findViewById(R.id.P0);

        // The share button is looked up in the activity's layout, not in this fragment's view.
        shareFab = getActivity().findViewById(R.id.q0);

        swipeHintView = v.findViewById(R.id.l5);

        loadingSpinner = v.findViewById(R.id.B2);

        pager = v.findViewById(R.id.m2);

        initShareCard(v);

        setupListeners();


        ((MainActivity)getActivity()).clearToolbarMenu();
        setHasOptionsMenu(false);

        wordCountView = v.findViewById(R.id.p4);
        phraseCountView = v.findViewById(R.id.n5);
        bottomPanel = v.findViewById(R.id.f0);
        actionButton = v.findViewById(R.id.H);
        actionButton.setOnClickListener(this);

        // The adapter is set before setCurrentItem, so the position maps to a real page.
        pagerAdapter = new DatePagerAdapter(getChildFragmentManager());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(positionForDate(selectedDate));

        if (needsInitialSelect) {
            // On first creation currentPosition is set by calling onPageSelected directly, so prev
            // and next work before any swipe.
            onPageSelected(positionForDate(selectedDate));
            needsInitialSelect = false;
        }

        return v;
    }

    @Override
    public void onPageSelected(int position) {
        // Only tracks the position that prev and next use; the superclass handler is not called.
        currentPosition = position;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets up the header again on every resume, which also shows the help button that onStop
        // hid.
        restoreChrome();
    }

    @Override
    public void setSwipeLocked(boolean locked) {
        super.setSwipeLocked(locked);
        prevButton.setEnabled(!locked);

        // Unlocking works out next from the date instead of just enabling it, so today's page
        // keeps it disabled.
        if (locked) {
            nextButton.setEnabled(false);
        } else {
            updateDateLabel(selectedDate);
        }
        helpButton.setEnabled(!locked);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads from the saved state.
        outState.putLong("date", selectedDate);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (helpButton != null) {
            helpButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected View getAnchorView() {
        View anchor = super.getAnchorView();
        // Wide layouts anchor to the content layout instead of the superclass's anchor view.
        if (DensityUtils.isWideLayout(requireActivity())) {
            anchor = contentLayout;
        }
        return anchor;
    }
}
