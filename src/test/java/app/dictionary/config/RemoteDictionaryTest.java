package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.codec2.ResourceException;
import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import dictionary.FileSystemCache;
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
import org.robolectric.annotation.Config;

/** The sample dictionary read record by record from the dictionary server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // IxbeToApp is not in the build yet
public class RemoteDictionaryTest {
    DictionaryServer server;
    File served, cache;
    DictionaryInfo dictionary;
    SampleEngine engine;

    @Before
    public void openFromServer() throws Exception {
        File folder = Files.createTempDirectory("served").toFile();
        served = new File(folder, "sample.pdb");
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), served.toPath());
        server = new DictionaryServer(folder, 0);
        cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dicts");
        FileSystemCache.deleteDirectory(cache.getPath());
        dictionary = new DictionaryInfo("Sample English Dictionary", "en", 0, 0,
            "http://localhost:" + server.getPort() + "/cgi-bin/pdb?file=sample.pdb", null, null, null, null, false);
        engine = new SampleEngine(cache.getPath(), dictionary);
        engine.open(dictionary);
    }

    @After
    public void stopServer() {
        RemoteDictionary.stopDownload();
        server.stop();
    }

    File[] cachedRecords() {
        File[] records = new File(cache, dictionary.getKey()).listFiles((dir, name) -> name.startsWith("REC_"));
        return records == null ? new File[0] : records;
    }

    @Test
    public void opensWithRecordsCachedOnDisk() {
        assertEquals("Sample English Dictionary", engine.getDictionaryName());
        assertEquals("cat", engine.run("?idx=4").infoKey);
        assertEquals("[]", engine.errors.toString());
        int cached = cachedRecords().length;
        assertTrue(cached > 1);

        // a new engine on the same cache reads those records from disk
        SampleEngine again = new SampleEngine(cache.getPath(), dictionary);
        server.stop();
        again.open(dictionary);
        assertEquals("cat", again.run("?idx=4").infoKey);
        assertEquals("[]", again.errors.toString());
    }

    @Test
    public void prefetchCacheAllAndReset() {
        assertFalse(engine.isWordCached(38));
        boolean[] fetched = {false};
        engine.prefetchDefinition(38, () -> fetched[0] = true);
        SampleEngine.await(() -> fetched[0]);
        assertTrue(engine.isWordCached(38));

        assertFalse(engine.isAllCached());
        engine.run("?type=-1&loc=4");
        assertTrue(engine.isAllCached());
        assertEquals("[]", engine.errors.toString());

        // reset: the dictionary is closed and its cache deleted, then read from the server again
        engine.closeDictionary();
        FileSystemCache.deleteDirectory(cache.getPath());
        assertEquals(0, cachedRecords().length);
        engine.open(dictionary);
        assertEquals(39, engine.getEntryCount());
    }

    @Test
    public void recordTheServerDoesNotHave() throws Exception {
        engine.reader.seek(99);
        SampleEngine.await(() -> !engine.errors.isEmpty());
        assertEquals("dictionary.RemoteDictionary$LoadException: Cannot load record from server.", engine.errors.get(0).toString());
    }

    @Test
    public void changedServerTimestampResetsTheCache() {
        assertTrue(cachedRecords().length > 0);
        assertTrue(served.setLastModified(served.lastModified() + 60000));
        engine.run("?idx=38");
        assertTrue(engine.errors.get(0) instanceof ResourceException);
        assertEquals(0, cachedRecords().length);
    }
}
