/*
 * Makes the D-pad move the selection from span to span in the article's DocumentView instead of
 * only scrolling. Left and right pick the previous or next span, while up and down pick a span on
 * the neighbouring line and fall back to the inherited scrolling when none is found. Enter or
 * center either opens the selected link or reports the selected text with some following context.
 * The ArticleView is kept in a field only while handleKey runs and the select helpers read it from
 * there, so they work only inside that call. Each helper restores the old selection when its
 * search fails.
 */
package com.fenlerel.ixbeto.viewer.views;

import android.view.KeyEvent;

import app.codec.DocumentView;
import app.promo.ExtractState;

public class NavigationKeyHandler extends DefaultKeyHandler {
    ArticleView articleView;

    @Override
    public boolean handleKey(int keyCode, KeyEvent event, ArticleView articleView) {
        // Held for the select helpers below and cleared again before returning.
        this.articleView = articleView;

        boolean handled = false;

        DocumentView doc = articleView.getDocView();
        DocumentView.DocumentSpan span;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                handled = selectAbove();
                if (!handled)
                    handled = moveUp(event.getRepeatCount(), doc);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                handled = selectBelow();
                if (!handled)
                    handled = moveDown(event.getRepeatCount(), doc);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = selectPrevious();
                // No scrolling fallback here: when no other span exists, left and right stay
                // unhandled.
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = selectNext();
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (doc.getSelectionLength() > 0) {
                    handled = true;
                    span = doc.getSpanAt(doc.getSelectionStart());
                    // Opens the link only when the selection covers exactly this span; any other
                    // selection is reported as selected text instead.
                    if (span != null && span.start == doc.getSelectionStart()
                            && span.length == doc.getSelectionLength() && span.link != null) {
                        String linkword = doc.getWords(span.start, 3);
                        this.articleView.notifyLinkClicked(span.link, linkword);
                    } else {
                        String linkword = doc.getSelectedText(doc.getSelectionStart(),
                                doc.getSelectionLength(), false);
                        ExtractState state = new ExtractState();
                        // Context is read as words from an extractor started at the selection
                        // start, with a count of 3.
                        String context = doc.extractAt(doc.getSelectionStart(), state).readWords(3);
                        this.articleView.notifyLinkSelected(linkword, context);
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        this.articleView = null;
        return handled;
    }

    boolean selectSpanAt(int pos) {
        DocumentView doc = articleView.getDocView();

        // Tries the span at pos first, then findSpanAt as a second search; false only when both
        // give null.
        DocumentView.DocumentSpan span = doc.getSpanAt(pos);
        if (span == null) {
            span = doc.findSpanAt(pos);
            if (span == null) {
                return false;
            }
        }
        // Places the caret at the span start, then the call with true stretches the selection to
        // the span end, so afterwards the selection equals the span.
        doc.setCursor(span.start, false);
        doc.setCursor(span.start + span.length, true);

        return true;
    }

    boolean selectFirst() {
        DocumentView doc = articleView.getDocView();
        doc.setCursor(doc.getFirstOffset(), false);
        boolean found = false;
        // Walks forward one step at a time from the first offset, testing each caret position
        // until a span is selected or moveForward fails at the end.
        while (!found && doc.moveForward(1, false)) {
            found = selectSpanAt(doc.getCaretOffset());
        }

        return found;
    }

    boolean selectLast() {
        DocumentView doc = articleView.getDocView();
        doc.setCursor(doc.getLastOffset(), false);
        boolean found = false;
        // Same walk as selectFirst, backward from the last offset.
        while (!found && doc.moveBackward(1, false)) {
            found = selectSpanAt(doc.getCaretOffset());
        }

        return found;
    }

    boolean selectPrevious() {
        DocumentView doc = articleView.getDocView();
        int oldStart = doc.getSelectionStart();
        // No selection yet, so start from the end of the document.
        if (doc.getSelectionLength() == 0) {
            return selectLast();
        }

        doc.setCursor(doc.getSelectionStart(), false);
        boolean found = false;
        // Walks backward from the selection start so the current span is not picked again.
        while (!found && doc.moveBackward(1, false)) {
            found = selectSpanAt(doc.getCaretOffset());
        }

        // Nothing earlier: reselect the previous span so the selection does not vanish.
        if (!found)
            selectSpanAt(oldStart);

        return found;
    }

    boolean selectBelow() {
        DocumentView doc = articleView.getDocView();
        if (doc.getSelectionLength() == 0) {
            return selectFirst();
        }

        int oldStart = doc.getSelectionStart();
        doc.setCursor(oldStart, false);
        // Jumps to the next line first, then walks forward; a span starting at oldStart is the
        // current one, for example a link wrapping onto this line, and is skipped.
        boolean found = doc.moveToNextLine(1, false);
        if (found) {
            do {
                found = selectSpanAt(doc.getCaretOffset());
                if (found && doc.getSelectionStart() != oldStart)
                    break;
                found = doc.moveForward(1, false);
            } while (found);
        }

        if (!found)
            selectSpanAt(oldStart);

        return found;
    }

    boolean selectAbove() {
        DocumentView doc = articleView.getDocView();
        if (doc.getSelectionLength() == 0) {
            return selectLast();
        }

        int oldStart = doc.getSelectionStart();
        doc.setCursor(oldStart, false);
        boolean found = doc.moveToPrevLine(1, false);
        if (found) {
            do {
                found = selectSpanAt(doc.getCaretOffset());
                if (found && doc.getSelectionStart() != oldStart)
                    break;
                // selectSpanAt left the caret at the end of the current span; going back to
                // oldStart makes the next backward step land before that span instead of inside
                // it.
                if (found)
                    doc.setCursor(oldStart, false);
                found = doc.moveBackward(1, false);
            } while (found);
        }

        if (!found)
            selectSpanAt(oldStart);

        return found;
    }

    boolean selectNext() {
        DocumentView doc = articleView.getDocView();
        int oldStart = doc.getSelectionStart();
        if (doc.getSelectionLength() == 0) {
            return selectFirst();
        }

        // Starts from the selection end, just past the current span.
        doc.setCursor(doc.getSelectionStart() + doc.getSelectionLength(), false);
        boolean found = false;
        while (!found && doc.moveForward(1, false)) {
            found = selectSpanAt(doc.getCaretOffset());
        }

        if (!found)
            selectSpanAt(oldStart);

        return found;
    }
}
