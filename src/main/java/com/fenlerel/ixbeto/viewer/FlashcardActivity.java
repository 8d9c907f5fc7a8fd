/*
 * Runs a flashcard quiz over bookmarks, search history or dictionary search results, with the card
 * face chosen by a FlashcardPresenter. onCreate builds a FlashcardSession and picks a presenter
 * from the SOURCE extra, then setupViews inflates the layout and shows the current card. Menu
 * items move to the next or previous card, flip the card or show a result dialog. The card front
 * is the answer text and the back is the article; a flip swaps them with a two-stage rotation.
 * Each card change installs a DocumentCallback whose onInfo fills the article view when the
 * article arrives.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.codec.ArticleLayout;
import app.codec2.BookmarkCollection;
import util.debug.DebugLog;
import app.dictionary.config.ContextListener;
import app.flashcard.BookmarkPresenter;
import app.flashcard.FlashcardPresenter;
import app.flashcard.FlashcardSession;
import app.flashcard.FlashcardState;
import app.flashcard.FlipAnimation;
import app.flashcard.HistoryPresenter;
import app.flashcard.SearchPresenter;
import app.dictionary.config.SearchManager;
import app.ui.DictionaryTree;
import app.ui.QuizResultDialog;

import com.fenlerel.ixbeto.viewer.views.ArticleView;

public class FlashcardActivity extends AppCompatActivity {

    private FlashcardPresenter presenter;
    private ArticleView articleView;
    private TextView answerView;
    /**
     * Set while a flip stage runs so flipCard ignores further flip requests until that stage ends.
     */
    private boolean flipping = false;

    /**
     * Rotates the card container s0 about its centre from angle a to angle b over one second, at a
     * constant rate.
     */
    private void startFlip(float a, float b, Animation.AnimationListener listener) {
        View root = findViewById(R.id.s0);
        float cX = root.getWidth() / 2.0f;
        float cY = root.getHeight() / 2.0f;
        Animation anim = new FlipAnimation(a, b, cX, cY);
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        // Keeps the view at the end angle after the animation, so a card turned to 90 degrees
        // stays edge-on until the second stage starts.
        anim.setFillAfter(true);
        if (listener != null)
            anim.setAnimationListener(listener);
        root.startAnimation(anim);

    }

    /**
     * Starts the first half of a flip, turning the card edge-on; the listener then swaps the faces
     * and runs the second half. The revealed state and the grading controls change at once, before
     * the animation finishes.
     */
    private void flipCard() {
        if (!flipping) {
            // The article being hidden means the front is showing, so this flip reveals the back.
            boolean showBack = articleView.getVisibility() == View.GONE;
            if (showBack) {
                startFlip(0, 90, new FlipAnimationListener(true));
                presenter.getState().setRevealed(true);
            }
            else {
                startFlip(0, -90, new FlipAnimationListener(true));
                presenter.getState().setRevealed(false);
            }
            updateControls(true);
        }
    }

    /**
     * Chooses the presenter from mode. With three bookmark lists, modes 0 to 2 select a bookmark
     * list, mode 3 selects the search history if there is any, and every other value falls through
     * to dictionary search.
     */
    private FlashcardPresenter createPresenter(FlashcardSession session, int mode) {
        if (mode < session.getBookmarkListCount()) {
            BookmarkCollection bookmarks = session.getBookmarkList(mode, DictionaryTree.getRoot(this));
            DebugLog.check(bookmarks != null && bookmarks.getCount() > 0);
            return new BookmarkPresenter(bookmarks.getCount(), false, bookmarks);
        }
        else if (mode == session.getBookmarkListCount() && session.hasHistory()) {
            SearchHistory history = SearchHistory.load(this);
            DebugLog.check(history.size() > 0);
            return new HistoryPresenter(history.size(), false, history);
        }
        else {
            // A listener named after the first dictionary is installed only when none is set yet,
            // so the search presenter always gets one.
            SearchManager searchManager = SearchManager.getInstance(this);
            if (searchManager.getListener() == null)
                searchManager.setListener(new ContextListener(searchManager.getDictionaries()[0].getName()) {
                    @Override
                    protected Context getListenerContext() {
                        return FlashcardActivity.this;
                    }
                });
            return new SearchPresenter(20, searchManager.isShuffled(), searchManager.getListener());
        }
    }

    /**
     * Rebuilds every view and its listeners, so it can run again after a configuration change
     * while the presenter and its state are kept.
     */
    private void setupViews() {
        setContentView(R.layout.D);
        articleView = findViewById(R.id.h);
        answerView = ((TextView)findViewById(R.id.F2));
        // This local refers to the label n1, not the answer field; it gets fixed text here, and
        // updateControls shows or hides it.
        TextView answerView = ((TextView)findViewById(R.id.n1));
        answerView.setText(R.string.x0);
        ((RadioButton)findViewById(R.id.Q5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.getState().setKnown(true);
            }
        });
        ((RadioButton)findViewById(R.id.h2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.getState().setKnown(false);
            }
        });
        updateCard();
    }

    private void showInfo() {
        FlashcardState state =  presenter.getState();
        QuizResultDialog dialog = QuizResultDialog.newInstance(null, state.getTotalCount(), state.getKnownCount(), state.getUnknownCount());
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Brings the views in line with the presenter's current card and requests its article through
     * a new listener.
     */
    private void updateCard() {
        DebugLog.check(presenter != null);
        // The card counts as new unless the article's visibility already matches the revealed
        // state and exactly one face is visible. For example, revealed with the article VISIBLE
        // and the answer GONE is not new, so the visibilities are left as they are.
        boolean newCard = !(presenter.getState().isRevealed() ==  (articleView.getVisibility() == View.VISIBLE) &&
                answerView.getVisibility() != articleView.getVisibility());

        if (newCard) {
            // will get the answer on article received info
            if (presenter.getState().isRevealed()) {
                answerView.setVisibility(View.GONE);
                if (articleView.getVisibility() == View.GONE)
                    articleView.setVisibility(View.VISIBLE);
            }
            else {
                articleView.setVisibility(View.GONE);
                if (answerView.getVisibility() == View.GONE)
                    answerView.setVisibility(View.VISIBLE);
            }
        }

        updateControls(newCard);
        String answer = presenter.getAnswer();
        if (answer == null)
            answer = getResources().getString(R.string.D0);
        answerView.setText(answer);
        // Replacing the search listener redirects the next article result to this card's keyword.
        SearchManager.getInstance(this).setListener(new DocumentCallback(presenter.getKeyword()));
    }
    /**
     * On a new card, the label and both grading buttons are shown only while the back is revealed.
     * When revealed, the radio group always mirrors the known or unknown mark, and it is cleared
     * if the card has neither.
     */
    private void updateControls(boolean newCard) {
        FlashcardState state = presenter.getState();
        int vis;
        if (newCard) {
            vis = View.GONE;
            if (state.isRevealed())
                vis = View.VISIBLE;
            ((TextView)findViewById(R.id.n1)).setVisibility(vis);
            ((RadioButton)findViewById(R.id.Q5)).setVisibility(vis);
            ((RadioButton)findViewById(R.id.h2)).setVisibility(vis);
        }

        if (state.isRevealed()) {
            RadioGroup rg = findViewById(R.id.P5);
            if (state.isKnown())
                rg.check(R.id.Q5);
            else if (state.isUnknown())
                rg.check(R.id.h2);
            else
                rg.clearCheck();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String DOC_TITLE = "TITLE";
        final String DOC_SOURCE = "SOURCE";
        String title = getIntent().getStringExtra(DOC_TITLE);
        int source = getIntent().getIntExtra(DOC_SOURCE, 0);
        setTitle(title);
        BookmarkCollection bookmarks = DictionaryTree.getRoot(this);
        SearchHistory history = SearchHistory.load(this);
        // The presenter must exist before setupViews, because updateCard reads it.
        presenter = createPresenter(new FlashcardSession(bookmarks, history), source);
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.b, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.Y1) {
            if (presenter.hasNext()) {
                presenter.next();
                // Recomputes the enabled state of the next and previous items through
                // onPrepareOptionsMenu; this call is limited to Honeycomb and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    invalidateOptionsMenu();
                updateCard();
            }
            return true; // handled
        }
        if (id == R.id.X1) {
            if (presenter.hasPrevious()) {
                presenter.previous();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    invalidateOptionsMenu();
                updateCard();
            }
            return true; // handled
        }
        if (id == R.id.U1) {
            flipCard();
            return true; // handled
        }
        if (id == R.id.S1) {
            showInfo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu can be prepared before a presenter exists, so its items are left as they are in
        // that case.
        if (presenter != null) {
            MenuItem next = menu.findItem(R.id.Y1);
            next.setEnabled(presenter.hasNext());
            next = menu.findItem(R.id.X1);
            next.setEnabled(presenter.hasPrevious());

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Drops any rotation still applied to the old container before the layout is inflated
        // again.
        findViewById(R.id.s0).clearAnimation();
        setupViews();
    }

    /**
     * Receives article results for one keyword and shows them in the current card's views.
     */
    private class DocumentCallback extends ContextListener {

        DocumentCallback(String keyword) {
            super(keyword);
        }

        @Override
        protected Context getListenerContext() {
            return FlashcardActivity.this;
        }

        @Override
        public void onInfo(String keyword, ArticleLayout layout, String urlString) {
            articleView.setDocument(layout);
            // if selection is enabled the scroller is not working!!!
            articleView.setSelectionEnabled(!SearchManager.getInstance(getListenerContext()).isScrollMode());
            // The keyword fills the answer only when the presenter has no answer of its own.
            if (presenter.getAnswer() == null)
                answerView.setText(keyword);
        }
    }

    /**
     * Handles one flip stage. A first-stage listener (showFront true) swaps the visible face when
     * it ends and starts the second stage from the opposite edge. A second-stage listener only
     * clears the flipping flag.
     */
    private class FlipAnimationListener implements Animation.AnimationListener {
        private boolean showFront;

        FlipAnimationListener(boolean showFront) {
            this.showFront = showFront;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            flipping = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            flipping = false;
            // After 0 to 90 the article is shown and the card turns from -90 back to 0; after 0 to
            // -90 the answer is shown and the card turns from 90 back to 0.
            if (this.showFront) {
                if (articleView.getVisibility() == View.GONE) {
                    answerView.setVisibility(View.GONE);
                    articleView.setVisibility(View.VISIBLE);
                    startFlip(-90, 0, new FlipAnimationListener(false));
                }
                else {
                    articleView.setVisibility(View.GONE);
                    answerView.setVisibility(View.VISIBLE);
                    startFlip(90, 0, new FlipAnimationListener(false));
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }


}
