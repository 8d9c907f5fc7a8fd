package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.ArticleLayout;
import app.codec2.StringMatcher;
import com.fenlerel.ixbeto.SpeexUtils;
import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import text.decode.StreamDecoder;

/** The sample dictionary opened from a file in the app's cache folder, as the engine reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // IxbeToApp is not in the build yet
public class EngineBaseTest {
    static final String URL = "http://localhost:8780/cgi-bin/pdb?file=sample.pdb";

    SampleEngine engine;

    @Before
    public void openLocalFile() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        DictionaryInfo dictionary = new DictionaryInfo("Sample English Dictionary", "en", 0, 0, URL, null, null, null, null, false);
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), new File(cache, dictionary.getKey()).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        engine = new SampleEngine(cache.getPath(), dictionary);
        engine.open(dictionary);
    }

    @After
    public void noErrors() {
        assertEquals("[]", engine.errors.toString());
    }

    static List<ArticleLayout> nodes(ArticleLayout root, int type) {
        List<ArticleLayout> found = new ArrayList<>();
        for (ArticleLayout n = root; n != null; n = n.getNext())
            if (n.getType() == type)
                found.add(n);
        return found;
    }

    @Test
    public void wordCountAndHeadwords() {
        assertEquals("Sample English Dictionary", engine.getDictionaryName());
        assertEquals(39, engine.getEntryCount());
        assertEquals("apple", engine.getWordById(0));
        assertEquals("Polish", engine.getWord(24));
        assertEquals("write", engine.getWordById(38));
    }

    @Test
    public void exactSearchAndSearchWithVariants() {
        SampleEngine.Recorder found = engine.run("?type=0&loc=1&txt=Polish");
        assertEquals("Polish", found.infoKey);
        assertEquals(24, found.progress);
        assertTrue(found.info.toString().contains("Of or from Poland."));
        // the position a typed prefix scrolls the word list to
        assertEquals(16, engine.run("?type=0&loc=0&txt=HOUS").progress);

        // a variant spelling leads to its entry
        assertTrue(engine.run("?type=0&loc=2&txt=color").info.toString().contains("The red, blue, yellow"));

        // entries that match loosely are listed, each linking to its entry
        List<String> links = new ArrayList<>();
        for (ArticleLayout a : nodes(engine.run("?type=0&loc=2&txt=POLISH").info, 7))
            links.add(a.getAttribute(1));
        assertEquals("[?idx=24, ?idx=25]", links.toString());
        assertEquals("polish", engine.run(links.get(1)).infoKey);
    }

    @Test
    public void unknownWord() {
        SampleEngine.Recorder found = engine.run("?type=0&loc=1&txt=zebra");
        assertNull(found.info);
        assertTrue(found.name.endsWith("?type=0&loc=1&txt=zebra"));
    }

    @Test
    public void articleByIndexStyledFromTheStylesheet() {
        SampleEngine.Recorder found = engine.run("?idx=4");
        assertEquals("cat", found.infoKey);
        assertTrue(found.info.toString().startsWith("<body><p><span>cat</span> <span>noun</span> A small furry animal"));
        ArticleLayout headword = nodes(found.info, 3).get(0);
        assertEquals(0x8B0000, headword.getStyle().timestamp);
        // the play symbol gets a span of its own in the symbol style
        ArticleLayout symbol = nodes(found.info, 3).get(2);
        assertEquals("\u25B6", new String(symbol.getFirstChild().getText()));
        assertEquals(1, symbol.getStyle().colorIndex);
    }

    @Test
    public void linkFromOneArticleToAnother() {
        ArticleLayout link = nodes(engine.run("?idx=4").info, 7).get(0);
        assertEquals("?type=0&loc=1&txt=dog", link.getAttribute(1));
        SampleEngine.Recorder found = engine.run(link.getAttribute(1));
        assertEquals("dog", found.infoKey);
        assertTrue(found.info.toString().contains("An animal with four legs"));
    }

    @Test
    public void contentsAndItems() {
        ArticleLayout contents = engine.run("?type=1&loc=0").info;
        assertTrue(contents.toString().startsWith("<body><ul><li>Animals<ul><li><a>bird</a></li>"));
        String entry = nodes(contents, 7).get(0).getAttribute(1);
        assertEquals("?type=1&loc=1&txt=bird", entry);
        SampleEngine.Recorder found = engine.run(entry);
        assertEquals("bird", found.infoKey);
        assertTrue(found.info.toString().contains("An animal with feathers"));

        assertEquals(4, engine.getItemCount());
        assertEquals("verb", engine.getItem(1));
    }

    @Test
    public void frontAndBackMatter() throws Exception {
        assertEquals("<body><p>Sample English Dictionary. A small dictionary of everyday English words.</p></body>",
            engine.engine.parseResource(new StreamDecoder("UTF-8")).toString());
        ArticleLayout back = engine.engine.parseDefault(new StreamDecoder("UTF-8"));
        assertTrue(back.toString().startsWith("<body><p>Sample data, free to use. Start with <a>apple</a>"));
        assertEquals(255, nodes(back, 7).get(0).getStyle().timestamp);
    }

    @Test
    public void audioResourceStream() {
        SampleEngine.Recorder found = engine.run("?data&idx=0");
        assertEquals(2, found.responseType); // Speex
        assertEquals("?data&idx=0", found.responseUri);
        // an Ogg Speex stream, which the player of embedded audio plays (null: not Speex)
        assertNotNull(SpeexUtils.createAudioTrack(new ByteArrayInputStream(found.response)));
    }

    @Test
    public void wordListFiltering() {
        engine.run("?type=0&loc=1&txt=quick");
        assertTrue(StringMatcher.matchesFuzzy("quickly done", "QUICK", engine.getInfo(), engine.getEncoding()));
        assertFalse(StringMatcher.matchesFuzzy("slowly", "quick", engine.getInfo(), engine.getEncoding()));
        assertTrue(StringMatcher.matchesPhrase("colour (British)", "colour"));
        assertFalse(StringMatcher.matchesPhrase("colour", "table"));
        assertTrue(StringMatcher.wildcardMatches("quickly", "qu*ly"));
        assertFalse(StringMatcher.wildcardMatches("quickly", "qu*k"));
    }
}
