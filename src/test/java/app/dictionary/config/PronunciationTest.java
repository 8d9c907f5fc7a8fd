package app.dictionary.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import audioserver.AudioServer;
import com.fenlerel.ixbeto.viewer.DictionaryInfo;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import search.SearchException;

/** A word's pronunciation asked of the engine (type 3), from the audio server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // IxbeToApp is not in the build yet
public class PronunciationTest {
    final File recordings = new File("stubs/audioserver");
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    AudioServer server;
    SampleEngine engine;

    @Before
    public void openDictionaryWithAudioServer() throws Exception {
        server = new AudioServer(recordings, 0);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        DictionaryInfo dictionary = new DictionaryInfo("Sample English Dictionary", "en", 0, 0, EngineBaseTest.URL,
            "http://localhost:" + server.getPort() + "/playN?dict=sample", null, null, null, false);
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), new File(cache, dictionary.getKey()).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        engine = new SampleEngine(cache.getPath(), dictionary);
        engine.open(dictionary);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    File cached(String word) {
        return new File(engine.createPresenter().getAudioDirectory(engine.dictName) + word + ".wav");
    }

    @Test
    public void downloadedCachedAndPlayed() throws Exception {
        File file = cached("apple");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(300, 0));

        SampleEngine.Recorder done = engine.run("?type=3&txt=apple");
        assertEquals(1, done.waits);
        assertEquals("[]", engine.errors.toString());
        assertArrayEquals(Files.readAllBytes(new File(recordings, "apple.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());

        // played again from the cache, with the server gone
        server.stop();
        engine.run("?type=3&txt=apple");
        assertEquals("[]", engine.errors.toString());
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(1).getDataSource());
        assertTrue(players.get(1).isReallyPlaying());
    }

    @Test
    public void audioListOfTheServer() {
        ResourceLoader loader = new ResourceLoader();
        assertEquals(2, loader.lookup("apple")); // no list yet
        int retries = engine.events.retries;
        loader.load(engine, engine.dictName);
        SampleEngine.await(() -> engine.events.retries > retries);
        assertEquals("[]", engine.errors.toString());
        assertEquals(0, loader.lookup("apple"));
        assertEquals(0, loader.lookup("DOG"));
        assertEquals(1, loader.lookup("zebra"));
    }

    @Test
    public void wordTheServerLacks() {
        engine.run("?type=3&txt=zebra");
        assertEquals(1, engine.errors.size());
        assertTrue(engine.errors.get(0) instanceof SearchException);
        assertEquals("Search error 8: No recording of zebra", engine.errors.get(0).getMessage());
        assertFalse(cached("zebra").exists());
        assertTrue(players.isEmpty());
    }
}
