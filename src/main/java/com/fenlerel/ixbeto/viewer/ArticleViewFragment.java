/*
 * Holds the views of a paged article screen; subclasses find and assign them before calling
 * setupListeners and the update methods. currentUrl and currentPosition carry the shown page's
 * state: onPageSelected updates the position, and currentUrl decides whether the bottom bar shows
 * and what share and the action button act on. Most view fields are null-checked because a
 * subclass layout may leave them out; pager is not.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.dictionary.config.SearchManager;

/**
 * Hosts a pager of articles with its title, audio, share button and bottom bar; subclasses find
 * the views and give the pages.
 */
public abstract class ArticleViewFragment extends BaseAdFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /** Remembers the article shown for a date. */
    public class PositionSaver {
        public void savePosition(String url, long date) {
            // The key is the day number since the epoch in UTC, date / 86,400,000 ms. For example,
            // 1.2 and 1.5 days after the epoch both give "1", and the later save overwrites the
            // earlier one. An attached activity is needed.
            getActivity().getSharedPreferences("article_positions", Context.MODE_PRIVATE).edit()
                    .putString(String.valueOf(date / (24L * 3600 * 1000)), url).apply();
        }
    }

    protected View toolbar;
    protected TextView titleView;
    protected ImageView audioButton;
    protected ProgressBar audioProgressBar;
    protected FloatingActionButton shareFab;
    protected TextView swipeHintView;
    protected View loadingSpinner;
    protected SwipeDisabledViewPager pager;
    protected TextView wordCountView;
    protected TextView phraseCountView;
    protected ConstraintLayout bottomPanel;
    protected Button actionButton;
    protected ArticlePagerAdapter pagerAdapter;
    protected int currentPosition;
    protected String currentUrl;
    protected boolean needsInitialSelect;
    protected final PositionSaver positionSaver = new PositionSaver();

    protected void setupListeners() {
        if (shareFab != null)
            shareFab.setOnClickListener(this);
    }

    /** Puts the main screen's chrome back for this screen. */
    public void restoreChrome() {
        ((MainActivity) getActivity()).getContentContainer().setVisibility(View.VISIBLE);
    }

    protected void initShareCard(View root) {
        if (shareFab != null)
            shareFab.setVisibility(View.VISIBLE);
    }

    /** The bottom bar tells the dictionary's word count and opens the shown article. */
    protected void updateBottomBar() {
        // The count is read from SearchManager on each call, so calling this after a dictionary
        // switch shows the new count.
        if (wordCountView != null)
            wordCountView.setText(String.valueOf(SearchManager.getInstance(getActivity()).getWordCount()));
        if (bottomPanel != null)
            bottomPanel.setVisibility(currentUrl != null ? View.VISIBLE : View.GONE);
    }

    public void setSwipeLocked(boolean locked) {
        // pager must already be set.
        pager.setSwipeEnabled(!locked);
    }

    protected View getAnchorView() {
        return pager;
    }

    @Override
    public void onClick(View v) {
        if (v == shareFab && currentUrl != null) {
            // The shared text is the word at the url's index. When the url has none (-1), or the
            // dictionary has no word there, the url itself is shared.
            int index = SearchManager.parseIndex(currentUrl);
            String word = index != -1 ? SearchManager.getInstance(getActivity()).getWordAt(index) : null;
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, word != null ? word : currentUrl);
            startActivity(Intent.createChooser(share, null));
        } else if (v == actionButton && currentUrl != null) {
            ((MainActivity) getActivity()).openArticle(currentUrl);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only the index is stored; currentUrl is not changed here.
        currentPosition = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
