/*
 * Opens the first catalogue dictionary from a DictionaryServer serving a temporary copy of
 * sample.pdb. It checks how records are cached as REC_ files under the dictionary's key in the
 * cache path. Setup ends with a lookup of index 6, so every test starts with the dictionary open
 * and some records cached. Teardown closes the provider and stops any RemoteDictionary download
 * before stopping the server. The tests cover reading from the cache with the server gone,
 * prefetching, filling the whole cache, a reset, a record the server lacks, and a changed server
 * file time that resets the cache.
 */
package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.codec2.ResourceException;
import dictionary.RemoteDictionary;
import dictserver.DictionaryServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalogue's dictionary read record by record from the dictionary server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDictionaryTest {
    Context app;
    DictionaryServer server;
    File served;
    SearchManager manager;
    String key;

    @Before
    public void openFromServer() throws Exception {
        // Serving a temporary copy lets tests delete the file or change its time without touching
        // the shared sample.
        File folder = Files.createTempDirectory("served").toFile();
        served = new File(folder, "sample.pdb");
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), served.toPath());
        server = new DictionaryServer(folder, 8780);
        app = RuntimeEnvironment.getApplication();
        manager = SearchManagerTest.freshManager(app);
        key = manager.getDictionaries()[0].getKey();
        assertEquals("cat", lookup("idx=6").word);
    }

    @After
    public void stopServer() {
        manager.closeProvider();
        RemoteDictionary.stopDownload();
        server.stop();
    }

    SearchManagerTest.Lookup lookup(String request) {
        return SearchManagerTest.Lookup.run(app, key + "?" + request);
    }

    int cachedRecords() {
        File[] records = new File(manager.getCachePathValue(), key).listFiles((dir, name) -> name.startsWith("REC_"));
        // listFiles returns null when the directory does not exist, which counts here as no
        // records.
        return records == null ? 0 : records.length;
    }

    @Test
    public void opensWithRecordsCachedOnDisk() {
        assertEquals("Sample English Dictionary", manager.getDictionaryTitle());
        assertTrue(cachedRecords() > 1);

        // the engine of a new process reads those records from disk
        server.stop();
        // A fresh manager plays a new process. With the server stopped, a record that is not
        // cached would fail to load.
        manager = SearchManagerTest.freshManager(app);
        SearchManagerTest.Lookup found = lookup("idx=6");
        assertEquals("[]", found.errors.toString());
        assertEquals("cat", found.word);
    }

    @Test
    public void prefetchCacheAllAndReset() {
        assertFalse(manager.isCachedWord(42));
        boolean[] fetched = {false};
        // The prefetch callback runs off the test thread, so the flag is polled until it is set.
        manager.prefetch(42, () -> fetched[0] = true);
        SearchManagerTest.await(() -> fetched[0]);
        assertTrue(manager.isCachedWord(42));

        assertFalse(manager.isCacheReady());
        // The type=-1 request is expected to leave the cache complete, as isCacheReady shows right
        // after.
        assertEquals("[]", lookup("type=-1&loc=4").errors.toString());
        assertTrue(manager.isCacheReady());

        // reset: the dictionary is closed and its cache deleted, then read from the server again
        SearchManager.resetCache(app);
        assertFalse(manager.isLoaded());
        assertEquals(0, cachedRecords());
        // Reading index 42 after the reset must reopen the dictionary from the server and report
        // 43 words.
        assertEquals("write", lookup("idx=42").word);
        assertEquals(43, manager.getWordCount());
    }

    @Test
    public void recordTheServerDoesNotHave() {
        // With the served file gone, a record that is not yet cached cannot be fetched, and the
        // lookup records a LoadException.
        assertTrue(served.delete());
        SearchManagerTest.Lookup found = lookup("idx=42");
        assertEquals("dictionary.RemoteDictionary$LoadException: Cannot load record from server.", found.errors.get(0).toString());
    }

    @Test
    public void changedServerTimestampResetsTheCache() {
        assertTrue(cachedRecords() > 0);
        // Moving the file time forward one minute changes the timestamp the server reports for the
        // dictionary.
        assertTrue(served.setLastModified(served.lastModified() + 60000));
        // the lookup ends with the reset: the screen shown offers to fill the cache again
        SearchManagerTest.Lookup found = SearchManagerTest.Lookup.start(app, key + "?idx=42");
        SearchManagerTest.await(() -> !found.errors.isEmpty());
        assertTrue(found.errors.get(0) instanceof ResourceException);
        assertEquals(0, cachedRecords());
        assertFalse(manager.isLoaded());
    }
}
