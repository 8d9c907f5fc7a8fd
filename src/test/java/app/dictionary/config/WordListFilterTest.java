package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.codec2.Section;
import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import com.fenlerel.ixbeto.viewer.WordListFilter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Typing in the search box filters the sample dictionary's word list, as the word list's adapter drives the filter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // IxbeToApp is not in the build yet
public class WordListFilterTest {

    List<String> filter(int mode, String typed) throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        DictionaryInfo dictionary = new DictionaryInfo("Sample English Dictionary", "en", 0, 0, EngineBaseTest.URL, null, null, null, null, false);
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), new File(cache, dictionary.getKey()).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        SampleEngine engine = new SampleEngine(cache.getPath(), dictionary);
        engine.open(dictionary);
        WordListFilter.WordSource words = new WordListFilter.WordSource() {
            public String headwordAt(int i) { return engine.getWord(i); }
            public int size() { return engine.getEntryCount(); }
            public String getTextAt(int i, boolean filter) { return engine.getWordById(i); }
            public Section getDictionary() { return engine.getInfo(); }
            public String getLanguage() { return engine.getEncoding(); }
        };
        WordListFilter[] filter = new WordListFilter[1];
        filter[0] = new WordListFilter(words, new WordListFilter.FilterListener() {
            public void onSearchFinished() { }
            public void onCleared() { }
            public void onCancelled() { }
            public void onUpdate() { filter[0].resumeSearch(); }
        }, mode);
        filter[0].search(typed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < filter[0].getMatchCount(); i++)
            shown.add(engine.getWordById(filter[0].translateIndex(i)));
        return shown;
    }

    @Test
    public void typingFiltersTheWordList() throws Exception {
        assertEquals("[quick, quickly]", filter(WordListFilter.SEARCH_MODE_FUZZY, "QUICK ").toString());
        assertEquals("[quickly]", filter(WordListFilter.SEARCH_MODE_WILDCARD, "qu*ly").toString());
        assertEquals("[colour]", filter(WordListFilter.SEARCH_MODE_PHRASE, "colour").toString());
    }
}
