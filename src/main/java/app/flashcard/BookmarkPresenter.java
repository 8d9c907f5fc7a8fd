/*
 * Feeds one BookmarkCollection into a flashcard run: each card item is an entry index, whose entry
 * name is the keyword and whose display text is the front word.
 */
package app.flashcard;

import app.codec2.BookmarkCollection;

/** Flashcards of the bookmarks of one folder. */
public class BookmarkPresenter extends FlashcardPresenter {
    private final BookmarkCollection bookmarks;

    public BookmarkPresenter(int count, boolean shuffle, BookmarkCollection bookmarks) {
        super(count, shuffle);
        this.bookmarks = bookmarks;
    }

    @Override
    protected String getKeyword(int item) {
        // item is an index into the collection, already taken through the base class's card order.
        return bookmarks.getEntryName(item);
    }

    @Override
    protected String getAnswer(int item) {
        return bookmarks.getDisplayText(item);
    }
}
