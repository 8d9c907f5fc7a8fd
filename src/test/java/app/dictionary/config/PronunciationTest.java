/*
 * Requests a word's recording through the search engine with type=3. It checks that the audio
 * server's file is downloaded into the dictionary's audio directory, kept there, and handed to a
 * MediaPlayer. Setup copies a sample dictionary into the cache under the first dictionary's key
 * and runs an empty lookup, so the provider is open before each test. Every MediaPlayer created is
 * captured through Robolectric's create listener. One test drives ResourceLoader directly to read
 * the server's list of recordings, and another asks for a word the server lacks.
 */
package app.dictionary.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import audioserver.AudioServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import net.dalravik.ResourceLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import search.SearchException;

/** A word's pronunciation asked of the engine (type 3), from the audio server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PronunciationTest {
    /**
     * The server serves these files, and the test compares the cached copy against them byte for
     * byte.
     */
    final File recordings = new File("stubs/audioserver");
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    AudioServer server;
    SearchManager manager;
    String key;

    @Before
    public void openDictionaryWithAudioServer() throws Exception {
        server = new AudioServer(recordings, 8781);
        manager = SearchManagerTest.freshManager(RuntimeEnvironment.getApplication());
        key = manager.getDictionaries()[0].getKey();
        // Placing the dictionary file in the cache under its key lets the provider open it without
        // downloading it.
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), new File(manager.getCachePathValue(), key).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        // An empty request opens the provider, which cached() and the loader test read from.
        run("");
    }

    @After
    public void stopServer() {
        manager.closeProvider();
        server.stop();
    }

    SearchManagerTest.Lookup run(String request) {
        // The request is appended straight to the key, so callers pass the leading "?" themselves.
        return SearchManagerTest.Lookup.run(RuntimeEnvironment.getApplication(), key + request);
    }

    File cached(String word) {
        // The audio directory string and the word are joined by plain concatenation, then ".wav"
        // is added; this is the path the download must land on.
        return new File(manager.provider.createPresenter().getAudioDirectory(manager.provider.dictName) + word + ".wav");
    }

    @Test
    public void downloadedCachedAndPlayed() throws Exception {
        File file = cached("apple");
        // Registers media info, a 300 ms duration, for the cache path so the shadow player created
        // for that file can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(300, 0));

        SearchManagerTest.Lookup done = run("?type=3&txt=apple");
        // The lookup is expected to wait once, while the recording is fetched.
        assertEquals(1, done.waits);
        assertEquals("[]", done.errors.toString());
        assertArrayEquals(Files.readAllBytes(new File(recordings, "apple.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());

        // played again from the cache, with the server gone
        server.stop();
        // With the server stopped, the second request can only succeed from the cached file, and
        // it must create a new player on the same path.
        assertEquals("[]", run("?type=3&txt=apple").errors.toString());
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(1).getDataSource());
        assertTrue(players.get(1).isReallyPlaying());
    }

    @Test
    public void audioListOfTheServer() {
        ResourceLoader loader = new ResourceLoader();
        // Before any list is loaded, lookup answers 2; after loading, apple and DOG answer 0 and
        // zebra 1.
        assertEquals(2, loader.lookup("apple")); // no list yet
        SearchManagerTest.Lookup waiting = new SearchManagerTest.Lookup(RuntimeEnvironment.getApplication(), key);
        manager.current = waiting; // the lookup that runs while the list loads
        loader.load(manager.provider, manager.provider.dictName);
        // Loading runs off the test thread, so the test polls until the waiting lookup has been
        // retried, which marks the list as loaded.
        SearchManagerTest.await(() -> waiting.retries > 0);
        assertEquals("[]", waiting.errors.toString());
        assertEquals(0, loader.lookup("apple"));
        assertEquals(0, loader.lookup("DOG"));
        assertEquals(1, loader.lookup("zebra"));
    }

    @Test
    public void wordTheServerLacks() {
        List<Throwable> errors = run("?type=3&txt=zebra").errors;
        assertTrue(errors.get(0) instanceof SearchException);
        // The error carries code 8 and the word. No file is written to the cache and no player is
        // created.
        assertEquals("Search error 8: No recording of zebra", errors.get(0).getMessage());
        assertFalse(cached("zebra").exists());
        assertTrue(players.isEmpty());
    }
}
