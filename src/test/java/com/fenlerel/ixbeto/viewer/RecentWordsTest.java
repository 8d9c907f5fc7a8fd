/*
 * Exercises the recent-words list reached through drawer entry 101 after searching "apple", so the
 * list starts with that one word. It opens the word, comes back, swipes it away and undoes, swipes
 * it away for good, then saves "pear" and clears the history through the menu and its confirm
 * dialog. After each step SearchHistory.load reads back what was saved.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.time.Duration;

/** The recent words: listed from the drawer, opened, swiped away with undo, cleared. */
@RunWith(RobolectricTestRunner.class)
public class RecentWordsTest extends ScreensBase {

    private static void swipe(RecyclerView list, int position) throws Exception {
        // Instead of a touch drag, swipe reads ItemTouchHelper's private mCallback by reflection
        // and calls onSwiped as a left swipe would.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // Every ItemTouchHelper found among the list's item decorations gets the swipe; a list
        // with none is only laid out again.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper)
                ((ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        }
        // Laying out again binds the rows the swipe left, such as the one holding the undo button.
        layout(list);
    }

    @Test
    public void listOpenSwipeUndoAndClear() throws Exception {
        MainActivity main = searchFor("apple");
        openDrawerItem(main, 101);
        SavedWordsFragment recent = (SavedWordsFragment) current(main);
        RecyclerView list = shown(recent.getView().findViewById(R.id.recycler_view));
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("apple", shown((TextView) list.getChildAt(0).findViewById(R.id.word_text)).getText().toString());

        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        assertTrue(current(main) instanceof ArticleFragment);
        // The opened article's url must be that of the first saved history entry.
        assertEquals(SearchHistory.load(main).get(0).getUri(), ((ArticleFragment) current(main)).getUrl());

        // After the pop, the fragment and its list are looked up anew before swiping.
        main.getSupportFragmentManager().popBackStackImmediate();
        recent = (SavedWordsFragment) current(main);
        list = shown(recent.getView().findViewById(R.id.recycler_view));
        layout(list);
        swipe(list, 0);
        list.getChildAt(0).findViewById(R.id.undo_button).performClick();
        // Four seconds of looper time let any delayed removal run, so a count of 1 shows the undo
        // kept the word.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, SearchHistory.load(main).size());
        layout(list);
        swipe(list, 0);
        // Without undo the same wait ends with the history and the adapter both empty.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, SearchHistory.load(main).size());
        assertEquals(0, list.getAdapter().getItemCount());

        SearchHistory history = SearchHistory.load(main);
        // A fresh entry is saved so that clearing has something to remove.
        history.add("pear", "sample?t=pear", "pear");
        history.save(main);
        // The menu item goes straight to the fragment as a RoboMenuItem, then the confirm dialog's
        // positive button is pressed.
        recent.onOptionsItemSelected(new RoboMenuItem(R.id.clear_history));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SearchHistory.load(main).size());
    }
}
