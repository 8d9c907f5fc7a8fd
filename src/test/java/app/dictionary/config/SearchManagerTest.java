/*
 * Runs SearchManager end to end against the sample dictionary, starting each test from new
 * singletons and a fresh copy of the sample file in the cache folder. Each Lookup is queued on the
 * engine and records whatever the engine reports back: the word, the article, the suggestion
 * position, the not-found URI, the response bytes and any errors. await() runs the main looper
 * until onLoaded marks the lookup done, and only then do the assertions read those fields. A
 * request is the catalogue key followed by "?" and a query, while links taken from articles start
 * at "?" and are run as they stand.
 */
package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.codec.ArticleLayout;
import com.fenlerel.ixbeto.SpeexUtils;
import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine as the screens use it: SearchManager reads the catalogue res/xml/dictionary.xml and
 * runs their ContextListener lookups; here on the sample dictionary's file in the cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchManagerTest {
    Context app;
    SearchManager manager;
    /**
     * The first catalogue entry's key names the copied file in the cache path and prefixes every
     * request the tests build.
     */
    String key;

    /** A new process's engine: SearchManager and the licence registry are made afresh. */
    public static SearchManager freshManager(Context app) {
        // Both static instances are cleared before getInstance, so no test gets the engine or
        // licence registry left by an earlier one.
        SearchManager.instance = null;
        LicenseManager.instance = null;
        return SearchManager.getInstance(app);
    }

    @Before
    public void placeTheDictionaryFile() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = freshManager(app);
        key = manager.getDictionaries()[0].getKey();
        // REPLACE_EXISTING lets every test overwrite the copy placed by the previous test instead
        // of failing because the file is already there.
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), new File(manager.getCachePathValue(), key).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void close() {
        manager.closeProvider();
    }

    /** A lookup as the screens queue one, with what the engine told it. */
    public static class Lookup extends ContextListener {
        final Context context;
        /**
         * Every Throwable passed to handleError is kept here, so callers can compare the list's
         * toString with "[]" and see any errors in the failure message.
         */
        final List<Throwable> errors = new ArrayList<>();
        /**
         * Set only by onLoaded; await polls it.
         */
        boolean done;
        /**
         * position starts at -1, so a lookup that never reaches addSuggestionsFrom differs from
         * one placed at index 0; waits and retries count onWaiting and onRetry calls.
         */
        int position = -1, waits, retries, responseType;
        String word, notFound;
        ArticleLayout article;
        byte[] response;

        Lookup(Context context, String name) {
            super(name);
            this.context = context;
        }

        /** Queues the lookup. */
        static Lookup start(Context context, String name) {
            Lookup lookup = new Lookup(context, name);
            // getInstance is used here rather than a stored manager, so the lookup goes to
            // whichever engine freshManager made last.
            SearchManager.getInstance(context).enqueue(lookup);
            return lookup;
        }

        /** Queues the lookup and waits until it ends. */
        public static Lookup run(Context context, String name) {
            Lookup lookup = start(context, name);
            await(() -> lookup.done);
            return lookup;
        }

        @Override
        protected Context getListenerContext() {
            return context;
        }

        @Override
        public void onLoaded() {
            done = true;
        }

        @Override
        public void addSuggestionsFrom(int index) {
            position = index;
        }

        @Override
        public void onNode(String word, ArticleLayout article, String uri) {
            this.word = word;
            this.article = article;
        }

        @Override
        public void onName(String uri) {
            notFound = uri;
        }

        @Override
        public void onWaiting() {
            waits++;
        }

        @Override
        public void onRetry() {
            retries++;
        }

        @Override
        public void onResponse(String uri, int type, InputStream content) {
            responseType = type;
            // try-with-resources closes the engine's stream. The loop copies it one byte at a time
            // until read returns -1.
            try (InputStream in = content) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; )
                    out.write(b);
                response = out.toByteArray();
            } catch (IOException ex) {
                // A read failure is rethrown unchecked because onResponse cannot declare
                // IOException.
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public void handleError(Throwable ex) {
            errors.add(ex);
            // The error is recorded first and then passed on, so the listener's inherited handling
            // still runs.
            super.handleError(ex);
        }
    }

    /**
     * Checks done, runs the main looper's queued tasks so callbacks posted there reach the
     * listener, then sleeps 5 ms so background work can go on. After 20000 ms it fails the test
     * with "timed out" instead of hanging.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    Lookup run(String request) {
        // The request becomes "key?request", and the test fails here if the engine reported any
        // error.
        Lookup found = Lookup.run(app, key + "?" + request);
        assertEquals("[]", found.errors.toString());
        return found;
    }

    static List<ArticleLayout> nodes(ArticleLayout root, int type) {
        List<ArticleLayout> found = new ArrayList<>();
        // Follows getNext from root and keeps the nodes whose getType equals type; the tests use 7
        // for links, whose attribute 1 is the target, and 3 for spans.
        for (ArticleLayout n = root; n != null; n = n.getNext())
            if (n.getType() == type)
                found.add(n);
        return found;
    }

    @Test
    public void catalogue() {
        DictionaryInfo[] dictionaries = manager.getDictionaries();
        // Every value checked here comes from the catalogue alone, before any dictionary file is
        // opened.
        assertEquals(1, dictionaries.length);
        assertEquals("Sample English Dictionary", dictionaries[0].getName());
        assertEquals("http://localhost:8780/sample.pdb", dictionaries[0].getDownloadUrl());
        assertEquals("localhost.8780.cgi-bin.pdb.file=sample.pdb", key);
        assertEquals(7, manager.getTrialDays());
        assertTrue(manager.isLicenseRequired());
        assertEquals(1, manager.getPermitCodeA());
    }

    @Test
    public void openLocalFileWordCountAndHeadwords() {
        // The manager is fresh, so nothing is loaded before the first lookup.
        assertFalse(manager.isLoaded());
        // The bare key with no query opens the dictionary without asking for an entry.
        Lookup open = Lookup.run(app, key);
        assertEquals("[]", open.errors.toString());
        assertEquals(key, manager.getCurrentDictionaryId());
        assertEquals("Sample English Dictionary", manager.getDictionaryTitle());
        // Indices therefore run from 0 to 42; getWordAt, getHeadwordAt and getTextAt all index
        // that one list, and "write" is the last word.
        assertEquals(43, manager.getWordCount());
        assertEquals("apple", manager.getWordAt(0));
        assertEquals("Polish", manager.getHeadwordAt(26));
        assertEquals("write", manager.getTextAt(42));
        assertTrue(manager.isCacheReady());
    }

    @Test
    public void exactSearchAndSearchWithVariants() {
        Lookup found = run("type=0&loc=1&txt=Polish");
        assertEquals("Polish", found.word);
        assertEquals(26, found.position);
        // loc=1 is an exact search that returns the article and the word's list position, 26. The
        // loc=0 prefix "HOUS" gives position 18 despite its capitals, and loc=2 takes "color" to
        // its entry.
        assertTrue(found.article.toString().contains("Of or from Poland."));
        // the position a typed prefix scrolls the word list to
        assertEquals(18, run("type=0&loc=0&txt=HOUS").position);

        // a variant spelling leads to its entry
        assertTrue(run("type=0&loc=2&txt=color").article.toString().contains("The red, blue, yellow"));

        // entries that match loosely are listed, each linking to its entry
        List<String> links = new ArrayList<>();
        // The loose search for "POLISH" returns a list article whose type-7 links lead to index 26
        // ("Polish") and index 27 ("polish").
        for (ArticleLayout a : nodes(run("type=0&loc=2&txt=POLISH").article, 7))
            links.add(a.getAttribute(1));
        assertEquals("[?idx=26, ?idx=27]", links.toString());
        // A link that starts at "?" works without the key, against the dictionary that is open.
        assertEquals("polish", Lookup.run(app, links.get(1)).word);
    }

    @Test
    public void unknownWord() {
        Lookup found = run("type=0&loc=1&txt=zebra");
        // No article and no error: the miss comes back through onName with the full request, and
        // isWordValid agrees.
        assertNull(found.article);
        assertEquals(key + "?type=0&loc=1&txt=zebra", found.notFound);
        assertFalse(manager.isWordValid("zebra"));
    }

    @Test
    public void articleByIndexStyledFromTheStylesheet() {
        Lookup found = run("idx=6");
        assertEquals("cat", found.word);
        // Index 6 is "cat", rendered as markup whose headword and part of speech are spans.
        assertTrue(found.article.toString().startsWith("<body><p><span>cat</span> <span>noun</span> A small furry animal"));
        ArticleLayout headword = nodes(found.article, 3).get(0);
        // The first span's style carries 0x8B0000 in its field named timestamp.
        assertEquals(0x8B0000, headword.getStyle().timestamp);
        // the play symbol gets a span of its own in the symbol style
        ArticleLayout symbol = nodes(found.article, 3).get(2);
        // The third span holds only U+25B6 and is styled with colorIndex 1.
        assertEquals("\u25B6", new String(symbol.getFirstChild().getText()));
        assertEquals(1, symbol.getStyle().colorIndex);
    }

    @Test
    public void linkFromOneArticleToAnother() {
        ArticleLayout link = nodes(run("idx=6").article, 7).get(0);
        // The link is an exact-search query relative to the open dictionary, so it can be run as
        // it stands.
        assertEquals("?type=0&loc=1&txt=dog", link.getAttribute(1));
        Lookup found = Lookup.run(app, link.getAttribute(1));
        assertEquals("dog", found.word);
        assertTrue(found.article.toString().contains("An animal with four legs"));
    }

    @Test
    public void contentsAndItems() {
        // type=1&loc=0 gives the contents as nested lists, and each item links with type=1&loc=1.
        ArticleLayout contents = run("type=1&loc=0").article;
        assertTrue(contents.toString().startsWith("<body><ul><li>Animals<ul><li><a>bird</a></li>"));
        String entry = nodes(contents, 7).get(0).getAttribute(1);
        assertEquals("?type=1&loc=1&txt=bird", entry);
        Lookup found = Lookup.run(app, entry);
        assertEquals("bird", found.word);
        assertTrue(found.article.toString().contains("An animal with feathers"));

        assertTrue(manager.hasItems());
        // The provider is read directly: it holds four items, and item 1 is "verb".
        assertEquals(4, manager.provider.getItemCount());
        assertEquals("verb", manager.provider.getItem(1));
    }

    @Test
    public void frontAndBackMatter() throws Exception {
        // The lookup is run first so that the dictionary is open before its front and back matter
        // are read.
        run("idx=0");
        assertEquals("<body><p>Sample English Dictionary. A small dictionary of everyday English words.</p></body>",
            manager.getFrontMatter().toString());
        ArticleLayout back = manager.getBackMatter();
        assertTrue(back.toString().startsWith("<body><p>Sample data, free to use. Start with <a>apple</a>"));
        // The link in the back matter has a style whose timestamp field is 255.
        assertEquals(255, nodes(back, 7).get(0).getStyle().timestamp);
    }

    @Test
    public void audioResourceStream() {
        // The "data" request asks for a resource instead of an article, so it ends in onResponse
        // with media type 2.
        Lookup found = run("data&idx=0");
        assertEquals(2, found.responseType); // Speex
        // an Ogg Speex stream, which the player of embedded audio plays (null: not Speex)
        assertNotNull(SpeexUtils.createAudioTrack(new ByteArrayInputStream(found.response)));
    }

    @Test
    public void newestLookupRunsFirstAndRemovedOnesNever() {
        List<String> shown = new ArrayList<>();
        Lookup[] lookups = new Lookup[3];
        String[] requests = {"idx=0", "idx=6", "idx=42"};
        for (int i = 0; i < 3; i++) {
            // These anonymous subclasses record only the word, in the order in which the engine
            // delivers the nodes.
            lookups[i] = new Lookup(app, key + "?" + requests[i]) {
                @Override
                public void onNode(String word, ArticleLayout article, String uri) {
                    shown.add(word);
                }
            };
            manager.enqueue(lookups[i]);
        }
        // The middle lookup is removed before any of them is waited on.
        manager.removeListener(lookups[1]);
        await(() -> lookups[0].done);
        // The newest request, idx=42, ran before the oldest, idx=0. Waiting on the first lookup
        // therefore also covers the third, and the removed idx=6 lookup never ran.
        assertEquals("[write, apple]", shown.toString());
        assertFalse(lookups[1].done);
    }
}
