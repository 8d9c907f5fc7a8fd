/*
 * Walks a bookmark tree depth-first and copies each folder's direct bookmarks into a flat new
 * collection. It also records whether the search history holds any words. The collected lists are
 * numbered by mode in walk order.
 */
package app.flashcard;

import java.util.ArrayList;

import app.codec2.BookmarkCollection;
import com.fenlerel.ixbeto.viewer.SearchHistory;

/**
 * The sources a flashcard run can take: each bookmark folder that holds bookmarks (the root
 * first), then the recent words, then words of the dictionary.
 */
public class FlashcardSession {
    private final ArrayList<BookmarkCollection> lists = new ArrayList<>();
    private final boolean history;

    public FlashcardSession(BookmarkCollection root, SearchHistory history) {
        collect(root);
        // Only whether the history is empty is kept; words added to it later are not seen here.
        this.history = history.size() > 0;
    }

    /** Each folder's bookmarks as a list of their own, its subfolders left out. */
    private void collect(BookmarkCollection folder) {
        // A fresh collection titled like the folder receives only bookmark entries, so the copy
        // holds no subfolders.
        BookmarkCollection list = new BookmarkCollection(folder.getTitle(), folder.getTitle(), null, 0);
        for (int i = 0; i < folder.getCount(); i++) {
            // Entries with a null entry name are not bookmarks and are skipped here.
            if (folder.getEntryName(i) != null)
                list.add(folder.getDisplayText(i), folder.getEntryName(i));
        }
        // An empty folder gets no list, so no mode number points to one.
        if (list.getCount() > 0)
            lists.add(list);
        // Subfolders are visited after the folder's own list is added, giving the order root, then
        // each child subtree in entry order.
        for (int i = 0; i < folder.getCount(); i++)
            if (folder.getFolder(i) != null)
                collect(folder.getFolder(i));
    }

    public int getBookmarkListCount() {
        return lists.size();
    }

    /** The mode-th folder of bookmarks; root is the tree they were collected from. */
    public BookmarkCollection getBookmarkList(int mode, BookmarkCollection root) {
        return lists.get(mode);
    }

    public boolean hasHistory() {
        return history;
    }
}
