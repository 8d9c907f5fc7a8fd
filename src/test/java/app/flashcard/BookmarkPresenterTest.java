/*
 * Steps through a two-card bookmark folder with BookmarkPresenter, where each card's answer is the
 * bookmark title and its keyword is the URL. Moving to the next card clears the revealed flag and
 * the known or unknown mark, moving back restores the first card's mark, and the counts come out
 * at two in total, one known and one unknown.
 */
package app.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.codec2.BookmarkCollection;

/** Flashcards of a bookmark folder: the walk through the cards and the known/unknown count. */
public class BookmarkPresenterTest {
    @Test
    public void walksTheCardsAndCountsTheAnswers() {
        BookmarkCollection folder = new BookmarkCollection("", "", null, 0);
        folder.add("cat", "d?idx=1");
        folder.add("dog", "d?idx=2");
        // The folder's count is passed as the number of cards, so the presenter walks both added
        // entries.
        FlashcardPresenter presenter = new BookmarkPresenter(folder.getCount(), false, folder);

        assertEquals("cat", presenter.getAnswer());
        assertEquals("d?idx=1", presenter.getKeyword());
        assertFalse(presenter.hasPrevious());
        presenter.getState().setRevealed(true);
        presenter.getState().setKnown(true);

        presenter.next();
        assertFalse(presenter.getState().isRevealed());
        // The new card starts with neither a known nor an unknown mark, whatever the previous card
        // had.
        assertFalse(presenter.getState().isKnown() || presenter.getState().isUnknown());
        assertEquals("dog", presenter.getAnswer());
        presenter.getState().setKnown(false);
        assertFalse(presenter.hasNext());

        presenter.previous();
        // The mark set on the first card is kept per card, not reset when that card is left.
        assertTrue(presenter.getState().isKnown());
        assertEquals(2, presenter.getState().getTotalCount());
        assertEquals(1, presenter.getState().getKnownCount());
        assertEquals(1, presenter.getState().getUnknownCount());
    }
}
