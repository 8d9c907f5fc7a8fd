/*
 * Drives the bookmarks screen through its options menu items, dialogs and row buttons. It checks
 * both the titles shown in the RecyclerView and the stored tree read back from DictionaryTree. The
 * helpers here idle the main looper after each click, so the next step reads a settled screen, and
 * force a layout before rows are read.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.codec2.BookmarkCollection;
import app.ui.DictionaryTree;

/** Bookmarks: added from the recent words' heart, kept in folders, renamed, moved, sorted, opened, deleted. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest extends ScreensBase {

    private static RecyclerView list(MainActivity main) {
        // Forcing a layout first makes the children match the adapter's current data after each
        // change.
        RecyclerView list = shown(current(main).getView().findViewById(R.id.J2));
        layout(list);
        return list;
    }

    private static List<String> titles(MainActivity main) {
        RecyclerView list = list(main);
        List<String> titles = new ArrayList<>();
        // Titles come back in row order. Every title view must be shown and wider than zero, so a
        // row with a collapsed title fails here.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = shown((TextView) list.getChildAt(i).findViewById(R.id.q5));
            assertTrue(title.getWidth() > 0);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static void menu(MainActivity main, int id) {
        // Clicks an options menu item by id, then idles so its effects, such as a dialog, are
        // ready.
        Shadows.shadowOf(main).clickMenuItem(id);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The heart at the head of the recent words opens the bookmarks. */
    private static void openBookmarks(MainActivity main) {
        // Starts from the recent words screen, whose left icon must be visible before it is
        // clicked.
        openDrawerItem(main, 101);
        assertEquals(android.view.View.VISIBLE, main.getLeftIcon().getVisibility());
        main.getLeftIcon().performClick();
        assertTrue(current(main) instanceof BookmarksFragment);
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog just requested is shown; the cast assumes that the latest dialog
        // is an AlertDialog.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addFolderRenameMoveOpen() throws Exception {
        MainActivity main = searchFor("apple");
        openDrawerItem(main, 101);
        RecyclerView recent = current(main).getView().findViewById(R.id.recycler_view);
        layout(recent);
        // Ticks the toggle on the first recent word, apple, which was just searched. The stored
        // bookmark's URL must then equal the uri of the newest search history entry.
        recent.getChildAt(0).findViewById(R.id.toggle_icon).performClick();
        String url = SearchHistory.load(main).get(0).getUri();
        assertEquals(url, DictionaryTree.getRoot(main).getItem(0).getUrl());

        openBookmarks(main);
        assertEquals("Bookmarks", title(main));
        assertEquals(List.of("apple"), titles(main));

        menu(main, R.id.g2);
        ((EditText) dialog().findViewById(R.id.f2)).setText("fruit");
        // Confirming the dialog with "fruit" adds a second row, the folder, beside apple.
        ok(dialog());
        assertEquals(2, titles(main).size());
        assertTrue(titles(main).contains("fruit"));

        // The index of apple is taken once and reused after the rename, which relies on renaming
        // leaving the row order unchanged.
        int apple = titles(main).indexOf("apple");
        list(main).getChildAt(apple).findViewById(R.id.Z0).performClick();
        ((EditText) dialog().findViewById(R.id.f2)).setText("red apple");
        ok(dialog());
        assertTrue(titles(main).contains("red apple"));

        menu(main, R.id.g3);
        list(main).getChildAt(apple).findViewById(R.id.N2).performClick();
        menu(main, R.id.c0);
        ((Spinner) dialog().findViewById(R.id.t0)).setSelection(1);
        ok(dialog());
        // After the move the root holds one item. The comparison yields null unless that item is
        // the fruit folder, so a move into the wrong folder fails too.
        BookmarkCollection root = DictionaryTree.getRoot(main);
        assertEquals(1, root.getCount());
        assertEquals("red apple", root.getFolder(0).getTitle().equals("fruit") ? root.getFolder(0).getDisplayText(0) : null);

        // Clicking the folder row shows only red apple inside it. Clicking that row opens an
        // article with the original URL, so the rename changed the title only.
        list(main).getChildAt(0).findViewById(R.id.N2).performClick();
        assertEquals(List.of("red apple"), titles(main));
        list(main).getChildAt(0).findViewById(R.id.N2).performClick();
        assertEquals(url, ((ArticleFragment) current(main)).getUrl());
    }

    @Test
    public void sortAndDelete() throws Exception {
        MainActivity main = searchFor("apple");
        BookmarkCollection root = DictionaryTree.getRoot(main);
        // Three bookmarks are added straight to the stored tree and saved before the screen opens,
        // so the screen must read them from storage.
        root.add("pear", "sample?pear");
        root.add("cat", "sample?cat");
        root.add("dog", "sample?dog");
        DictionaryTree.saveTree(main);
        openBookmarks(main);

        // One menu item sorts by title ascending, the other descending.
        menu(main, R.id.R1);
        assertEquals(List.of("cat", "dog", "pear"), titles(main));
        menu(main, R.id.Z1);
        assertEquals(List.of("pear", "dog", "cat"), titles(main));

        menu(main, R.id.g3);
        // After the descending sort, rows 0 and 2 are pear and cat. Once the dialog is confirmed,
        // only dog remains, both on screen and as the root's first stored entry.
        list(main).getChildAt(0).findViewById(R.id.N2).performClick();
        list(main).getChildAt(2).findViewById(R.id.N2).performClick();
        menu(main, R.id.e2);
        ok(dialog());
        assertEquals(List.of("dog"), titles(main));
        assertEquals("dog", DictionaryTree.getRoot(main).getDisplayText(0));
    }
}
