/*
 * Checks the flashcard screen for each of its three SOURCE values, building each screen straight
 * from an intent rather than through the main screen. The test first searches "apple" so the
 * recent words hold one entry, then adds a bookmark and saves the tree, and opens cards of source
 * 0, 1 and 2 in that order. The helpers read the card's front text, or click a menu item and idle
 * the main looper until the article view has loaded. The served sample dictionary and the loaded
 * SearchManager come from ScreensBase.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

import app.codec2.BookmarkCollection;
import app.dictionary.config.SearchManager;
import app.ui.DictionaryTree;
import app.ui.QuizResultDialog;
import com.fenlerel.ixbeto.viewer.views.ArticleView;

/** Flashcards of the bookmarks, of the recent words and of the dictionary's words. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardsTest extends ScreensBase {

    /**
     * Builds and sets up the card screen from a TITLE and SOURCE intent; the test pairs source 0
     * with the bookmarks, 1 with the recent words and 2 with the dictionary's words.
     */
    private static FlashcardActivity cards(MainActivity main, int source) {
        Intent intent = new Intent(main, FlashcardActivity.class).putExtra("TITLE", "Cards").putExtra("SOURCE", source);
        return Robolectric.buildActivity(FlashcardActivity.class, intent).setup().get();
    }

    private static String front(FlashcardActivity cards) {
        return ((TextView) cards.findViewById(R.id.F2)).getText().toString();
    }

    /** Turns the card over and waits for its article. */
    private static String flip(FlashcardActivity cards) throws Exception {
        Shadows.shadowOf(cards).clickMenuItem(R.id.U1);
        // Three seconds of looper time let delayed posts run before the article view's visibility
        // is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ArticleView article = cards.findViewById(R.id.h);
        assertEquals(View.VISIBLE, article.getVisibility());
        // The article counts as loaded once its last offset is above zero; waitFor allows up to 10
        // s for this.
        waitFor(() -> article.getLastOffset() > 0);
        return text(article);
    }

    @Test
    public void bookmarksHistoryAndSearch() throws Exception {
        MainActivity main = searchFor("apple");
        BookmarkCollection root = DictionaryTree.getRoot(main);
        // The bookmark's url is the first dictionary's key plus a query for "cat", so the card's
        // front shows the label "my cat" while its article is the cat entry.
        root.add("my cat", SearchManager.getInstance(main).getDictionaries()[0].getKey() + "?type=0&loc=2&txt=cat");
        DictionaryTree.saveTree(main);

        FlashcardActivity bookmarks = cards(main, 0);
        assertEquals("my cat", front(bookmarks));
        assertTrue(flip(bookmarks).contains("small furry animal"));
        bookmarks.findViewById(R.id.Q5).performClick();
        Shadows.shadowOf(bookmarks).clickMenuItem(R.id.S1);
        // Idling runs the posted work, so the result dialog is in the fragment manager before it
        // is read as fragment 0.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        QuizResultDialog result = (QuizResultDialog) bookmarks.getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, result.getArguments().getInt("CORRECT"));

        // The history holds only "apple", saved by searchFor, so it is the first card.
        FlashcardActivity history = cards(main, 1);
        assertEquals("apple", front(history));
        assertTrue(flip(history).contains("round fruit"));

        FlashcardActivity search = cards(main, 2);
        SearchManager manager = SearchManager.getInstance(main);
        assertEquals(manager.getWordAt(0), front(search));
        // Menu item Y1 moves the search cards from the SearchManager's word 0 to word 1, and the
        // flipped article of word 1 starts with that word.
        Shadows.shadowOf(search).clickMenuItem(R.id.Y1);
        assertEquals(manager.getWordAt(1), front(search));
        assertTrue(flip(search).startsWith(manager.getWordAt(1)));
    }
}
