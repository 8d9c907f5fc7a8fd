/*
 * Checks that DictionaryTree finds bookmarked words again in the sample dictionary after its cache
 * is reset, including words inside a folder. Preferences are seeded with a flat scheme:
 * "numChilds" per level, "<i>title" and "<i>url" entries, and "1_0…" prefixes for a folder's
 * children. "cat" is saved under an index that no longer matches it, and "zebra" is a word the
 * sample dictionary lacks. After reset, both entries stay enabled until resolution runs; a
 * callback counts the changes, and the results are written back to preferences.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.codec2.BookmarkCollection;
import app.dictionary.config.SearchManager;
import app.dictionary.config.SearchManagerTest;
import com.fenlerel.ixbeto.viewer.IxbeToApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saved words found again in the dictionary after its cache was reset, folders included. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTreeTest {
    final Context app = RuntimeEnvironment.getApplication();
    String key;

    @Before
    public void savedWords() throws Exception {
        // The static rootNode is cleared by reflection so that getRoot reads the seeded
        // preferences instead of returning a tree built in an earlier test.
        java.lang.reflect.Field root = DictionaryTree.class.getDeclaredField("rootNode");
        root.setAccessible(true);
        root.set(null, null);
        SearchManager manager = SearchManagerTest.freshManager(app);
        key = manager.getDictionaries()[0].getKey();
        // Entries that carry a url point into the sample dictionary through its key.
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), new File(manager.getCachePathValue(), key).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        // "cat" at the root, stored under an old index; "zebra" in a folder
        IxbeToApp.getBookmarkPreferences(app).edit()
            .putInt("numChilds", 2)
            .putString("0title", "cat").putString("0url", key + "?type=0&loc=1&idx=30")
            .putString("1title", "Animals").putInt("1numChilds", 1)
            .putString("1_0title", "zebra").putString("1_0url", key + "?type=0&loc=1&idx=38")
            .commit();
    }

    @Test
    public void eleventhSavedWordStaysAtTheRootOutOfTheFolder() {
        // The count is raised to 11, and entries 2 to 10 get titles but no url.
        android.content.SharedPreferences.Editor saved = IxbeToApp.getBookmarkPreferences(app).edit().putInt("numChilds", 11);
        for (int i = 2; i < 11; i++)
            saved.putString(i + "title", "word" + i);
        saved.commit();
        // The folder at index 1 still has its single child, so the added words stayed at the root.
        assertEquals(1, DictionaryTree.getRoot(app).getChild(1).getChildCount());
    }

    @Test
    public void savedWordsFoundAgainAfterReset() {
        BookmarkCollection root = DictionaryTree.getRoot(app);
        BookmarkCollection cat = root.getChild(0), zebra = root.getChild(1).getChild(0);
        DictionaryTree.reset(app);
        assertTrue(DictionaryTree.isEnabled(app, cat));
        // Right after reset, and before any resolution has run, both entries are still enabled.
        assertTrue(DictionaryTree.isEnabled(app, zebra));

        int[] changes = {0};
        DictionaryTree.setCallback(app, () -> changes[0]++);
        // The callback counts tree changes while await runs the looper until zebra is resolved.
        SearchManagerTest.await(() -> zebra.isResolved());
        // cat's url is rewritten from idx=30 to idx=6, the index where SearchManagerTest finds
        // "cat".
        assertEquals(key + "?type=0&loc=1&idx=6", cat.getUrl());
        assertFalse(cat.isResolved());
        assertFalse(DictionaryTree.isEnabled(app, cat));
        assertFalse(DictionaryTree.isEnabled(app, zebra));
        assertEquals("zebra is no longer in the dictionary.", ShadowToast.getTextOfLatestToast());
        // The missing word is named in a toast, and the callback ran twice.
        assertEquals(2, changes[0]);

        // the tree as saved, read again
        assertEquals(key + "?type=0&loc=1&idx=6", DictionaryTree.loadTree(IxbeToApp.getBookmarkPreferences(app)).getChild(0).getUrl());
        // The url read back through loadTree is the rewritten one, so the change was saved to
        // preferences.
        assertTrue(DictionaryTree.hasAnyDownloaded(app)); // the folder's resolved word
    }
}
