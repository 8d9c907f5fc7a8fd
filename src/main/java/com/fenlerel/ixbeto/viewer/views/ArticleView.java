/*
 * Extends DocumentView to take images, touches and keys from outside. openImage and drawImage
 * delegate to the loader and drawer set on it, and return null or draw nothing while those are
 * unset. Touches pass through a GestureDetector that scrolls on drags and turns a single tap into
 * a text offset for onTap, which marks the span there and reports it through the LinkListener.
 * setSelectionEnabled controls both whether a tap may pick a plain word and which key handler gets
 * keys.
 */
package com.fenlerel.ixbeto.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.codec.Dimensions;
import app.codec.DocumentView;
import app.codec.ResourceOpener;
import app.promo.ExtractState;
import app.selection.LoadCallback;

/**
 * Shows an article: a DocumentView whose images come from the image loader and drawer it is
 * given. A drag scrolls it; a tap on a link, or the centre key on a selected one, goes to the
 * LinkListener as clicked, and while selection is enabled a tap on a word, or the centre key on a
 * selected word, goes to it as selected. Keys go to the NavigationKeyHandler (which walks the
 * selection over words and links) while selection is enabled, else to the DefaultKeyHandler (which
 * scrolls).
 */
public class ArticleView extends DocumentView {

    public interface LinkListener {
        /** loadCallback clears the link's selection when the linked article is loaded or not. */
        void onLinkClicked(String link, String what, LoadCallback loadCallback);

        void onLinkSelected(String link, String what);
    }

    public interface ArticleDrawer {
        void drawImage(Canvas canvas, Paint paint, int x, int y, Dimensions data);
    }

    ResourceOpener imageLoader;
    ArticleDrawer imageDrawer;
    LinkListener linkListener;
    boolean selectionEnabled = true;
    KeyHandler keyHandler = new NavigationKeyHandler();
    final GestureDetector gestures;

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the distance moved since the previous scroll event, so scrolling
                // by them makes the content follow the finger.
                scrollBy((int) dx, (int) dy);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTap(getOffsetAt(e.getX(), e.getY()));
            }
        });
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
        keyHandler = enabled ? new NavigationKeyHandler() : new DefaultKeyHandler();
    }

    public void setImageLoader(ResourceOpener loader) {
        imageLoader = loader;
    }

    public void setImageDrawer(ArticleDrawer drawer) {
        imageDrawer = drawer;
    }

    public void setOnLinkListener(LinkListener listener) {
        linkListener = listener;
    }

    public DocumentView getDocView() {
        return this;
    }

    @Override
    protected Dimensions openImage(String name) {
        try {
            // A missing loader or name, or any exception from the loader, yields null instead of
            // propagating.
            return imageLoader != null && name != null ? imageLoader.open(name) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected void drawImage(Canvas canvas, Paint paint, int x, int y, Dimensions image) {
        if (imageDrawer != null)
            imageDrawer.drawImage(canvas, paint, x, y, image);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall through to DocumentView's own handling.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyHandler.handleKey(keyCode, event, this) || super.onKeyDown(keyCode, event);
    }

    /** Selects the link or word at offset and reports it. */
    boolean onTap(int offset) {
        // Spans from getSpanAt take precedence. findSpanAt is tried only when nothing is there and
        // selection is enabled, so with selection off only getSpanAt's spans react.
        DocumentSpan span = getSpanAt(offset);
        if (span == null && selectionEnabled)
            span = findSpanAt(offset);
        if (span == null)
            return false;
        // The cursor is placed at the span's start and then at its end with true, marking the span
        // before the listener is told.
        setCursor(span.start, false);
        setCursor(span.start + span.length, true);
        // A span with a link is reported as clicked with three words from its start; any other
        // span reports its selected text with three words read from there.
        if (span.link != null)
            notifyLinkClicked(span.link, getWords(span.start, 3));
        else
            notifyLinkSelected(getSelectedText(span.start, span.length, false),
                    extractAt(span.start, new ExtractState()).readWords(3));
        return true;
    }

    public void notifyLinkClicked(String link, String what) {
        if (linkListener == null)
            return;
        linkListener.onLinkClicked(link, what, new LoadCallback() {
            @Override
            public void onSuccess() {
                // Success, failure and cancel all end in this same step. It sets the cursor at the
                // caret offset with false, as onTap's first setCursor call does, which the
                // interface describes as clearing the link's selection.
                setCursor(getCaretOffset(), false);
            }

            @Override
            public void onFailure() {
                onSuccess();
            }

            @Override
            public void onCancel() {
                onSuccess();
            }
        });
    }

    public void notifyLinkSelected(String word, String context) {
        if (linkListener != null)
            linkListener.onLinkSelected(word, context);
    }
}
