/*
 * Turns D-pad and Enter key presses into actions on the article's DocumentView. Up and down step
 * the view line by line, and left and right scroll it sideways. Center or Enter opens the link
 * under the current selection through the ArticleView. Each move helper reports whether anything
 * changed, and that becomes the handled result, so keys that do nothing fall through to the
 * caller.
 */
package com.fenlerel.ixbeto.viewer.views;

import android.view.KeyEvent;

import app.codec.DocumentView;

public class DefaultKeyHandler implements KeyHandler {

    @Override
    public boolean handleKey(int keyCode, KeyEvent event, ArticleView articleView) {
        boolean handled = false;

        DocumentView doc = articleView.getDocView();
        DocumentView.DocumentSpan span;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                handled = moveUp(event.getRepeatCount(), doc);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                handled = moveDown(event.getRepeatCount(), doc);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = moveLeft(event.getRepeatCount(), doc);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = moveRight(event.getRepeatCount(), doc);
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter and center are consumed even when nothing is selected or the selection
                // holds no link.
                handled = true;
                if (doc.getSelectionLength() > 0) {
                    span = doc.getSpanAt(doc.getSelectionStart());
                    if (span != null && span.link != null) {
                        // The link text passed along is read as words starting at the span start,
                        // with a count of 3.
                        String linkword = doc.getWords(span.start, 3);
                        articleView.notifyLinkClicked(span.link, linkword);
                    }
                }
                break;

            default:
                break;
        }

        return handled;
    }

    protected boolean moveDown(int repeatCount, DocumentView doc) {
        boolean moved = false;

        // Steps at most repeatCount + 1 times and stops early once moveDownward reports no
        // movement; with repeat count 2 a held key moves up to three steps.
        while (doc.moveDownward(true, false)) {
            moved = true;
            if (repeatCount <= 0)
                break;
            repeatCount--;
        }

        return moved;
    }

    protected boolean moveLeft(int repeatCount, DocumentView doc) {
        // Scroll distance grows with key repeat: 20 px for a first press, 60 px at repeat count 2.
        // Left is positive here and right negative in moveRight.
        int numpix = 20 * (repeatCount + 1);

        // Handled only when scrollHorizontal reports a nonzero shift, so at an edge the key passes
        // on.
        int moved = doc.scrollHorizontal(numpix);

        return moved != 0;
    }

    protected boolean moveRight(int repeatCount, DocumentView doc) {
        int numpix = -20 * (repeatCount + 1);

        int moved = doc.scrollHorizontal(numpix);

        return moved != 0;
    }

    protected boolean moveUp(int repeatCount, DocumentView doc) {
        boolean moved = false;

        // Same bounded loop as moveDown, in the other direction.
        while (doc.moveUpward(true, false)) {
            moved = true;
            if (repeatCount <= 0)
                break;
            repeatCount--;
        }

        return moved;
    }
}
