/*
 * Queries the app's two content providers through the main screen's ContentResolver: the search
 * suggestions for typed letters, and the list of dictionaries that other apps read. The suggestion
 * query runs on a second thread while the test thread polls with waitFor, which idles the main
 * looper; the chosen suggestion's url is then sent back to the main screen to open its article.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.dictionary.config.SearchManager;

/** What other parts of Android read: the search box's suggestions and the dictionary list. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest extends ScreensBase {

    @Test
    public void suggestionsOfTypedLetters() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // The last path segment "ca" is the typed text; in the sample dictionary only "cat"
        // matches it.
        Uri uri = Uri.parse("content://" + main.getPackageName() + "/search_suggest_query/ca");
        AtomicReference<Cursor> result = new AtomicReference<>();
        // The search box asks from a thread of its own while the main thread runs the lookups.
        Thread search = new Thread(() -> result.set(main.getContentResolver().query(uri, null, null, null, null)));
        search.start();
        // waitFor keeps running the main looper between checks, which the lookups on the main
        // thread need; a plain join would block them.
        waitFor(() -> !search.isAlive());
        Cursor cursor = result.get();
        List<String> words = new ArrayList<>();
        // moveToPosition returns false past the last row, which ends the loop without reading the
        // count.
        for (int i = 0; cursor.moveToPosition(i); i++)
            words.add(cursor.getString(cursor.getColumnIndex("suggest_text_1")));
        assertEquals(List.of("cat"), words);
        cursor.moveToFirst();
        assertEquals("en", cursor.getString(cursor.getColumnIndex("suggest_text_2")));

        // A picked suggestion comes back to the main screen as a VIEW of its url (res/xml/searchable.xml).
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(cursor.getString(3))));
        ArticleFragment article = (ArticleFragment) current(main);
        waitFor(() -> article.articleView.getLastOffset() > 0);
        assertTrue(text(article.articleView).contains("small furry animal"));
    }

    @Test
    public void dictionaryListForOtherApps() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // The authority is the package name with ".dictionaries" appended, while the suggestions
        // use the bare package name.
        Cursor cursor = main.getContentResolver().query(
                Uri.parse("content://" + main.getPackageName() + ".dictionaries"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getCount());
        // The single row holds the dictionary key, the app name and the package name in columns 0,
        // 1 and 2.
        assertEquals(SearchManager.getInstance(main).getDictionaries()[0].getKey(), cursor.getString(0));
        assertEquals(main.getString(R.string.app_name), cursor.getString(1));
        assertEquals(main.getPackageName(), cursor.getString(2));
    }
}
