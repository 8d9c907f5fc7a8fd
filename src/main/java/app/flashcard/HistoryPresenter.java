/*
 * Maps each flashcard item to a SearchHistory entry by index: the entry's URI is the keyword and
 * its word is the front text.
 */
package app.flashcard;

import com.fenlerel.ixbeto.viewer.SearchHistory;

/** Flashcards of the recent words. */
public class HistoryPresenter extends FlashcardPresenter {
    private final SearchHistory history;

    public HistoryPresenter(int count, boolean shuffle, SearchHistory history) {
        super(count, shuffle);
        this.history = history;
    }

    @Override
    protected String getKeyword(int item) {
        // The history must still hold count entries, since item runs up to count-1.
        return history.get(item).getUri();
    }

    @Override
    protected String getAnswer(int item) {
        return history.get(item).getWord();
    }
}
