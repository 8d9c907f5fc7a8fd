/*
 * Builds small bookmark trees in memory. A child added with a null url is a folder, and one added
 * with a url is a bookmark. The tests check that bookmarks move between folders and are found and
 * removed by url, and that the four sorts reorder a folder's children. titles joins a folder's
 * display texts with spaces, so each order reads as one string.
 */
package app.codec2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The bookmark tree: folders and bookmarks, moves, removal by url, and the four sorts. */
public class BookmarkCollectionTest {
    private static String titles(BookmarkCollection folder) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < folder.getCount(); i++)
            sb.append(folder.getDisplayText(i)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void foldersHoldBookmarksThatMoveAndAreFoundByUrl() {
        BookmarkCollection root = new BookmarkCollection("Favorites", "Favorites", null, 0);
        BookmarkCollection animals = root.add("Animals", null);
        BookmarkCollection cat = root.add("cat", "sample?idx=3");
        assertSame(animals, root.getFolder(0));
        assertNull(root.getFolder(1));
        // A folder has no entry name and a bookmark is not a folder, so each index answers only
        // one of the two lookups.
        assertNull(root.getEntryName(0));
        assertEquals("sample?idx=3", root.getEntryName(1));

        cat.moveTo(animals);
        assertEquals(1, root.getCount());
        assertSame(animals, cat.getParent());
        // The full path joins the folder name and the child name with a slash.
        assertEquals("Animals/cat", animals.getFullPath(0));
        // findByUrl on the root finds the moved bookmark inside Animals, so the search descends
        // into folders.
        assertSame(cat, root.findByUrl("sample?idx=3"));

        root.findByUrl("sample?idx=3").remove();
        assertEquals(0, animals.getCount());
        assertNull(root.findByUrl("sample?idx=3"));
    }

    @Test
    public void sortsByNameAndByAgeAsStoredOrders() {
        BookmarkCollection root = new BookmarkCollection("", "", null, 0);
        root.add("beta", "d?idx=1");
        root.add("Alpha", "d?idx=2");
        root.add("gamma", "d?idx=3");
        // Built directly and given order 9, above the three children added before it. The age
        // sorts therefore put it last in sortFirst and first in sortLast, even though addChild
        // placed it at index 0.
        BookmarkCollection loaded = new BookmarkCollection("delta", "delta", "d?idx=4", 0);
        loaded.setOrder(9);
        root.addChild(loaded, 0);

        root.sortAz();
        assertEquals("Alpha beta delta gamma", titles(root));
        root.sortZa();
        assertEquals("gamma delta beta Alpha", titles(root));
        root.sortFirst();
        assertEquals("beta Alpha gamma delta", titles(root));
        root.sortLast();
        assertEquals("delta gamma Alpha beta", titles(root));
        // After sortLast, gamma sits at index 1, which removeAt then drops.
        assertEquals(1, root.indexOf("d?idx=3"));
        root.removeAt(1);
        assertEquals(-1, root.indexOf("d?idx=3"));
    }
}
