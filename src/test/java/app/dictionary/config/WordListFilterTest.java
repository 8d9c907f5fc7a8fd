/*
 * Checks what the word list shows after text is typed in the search box, with the sample
 * dictionary opened through a Lookup. Each call makes a new activity and engine, places the sample
 * file and opens it, then gives the dictionary key and a filter mode to a WordListAdapter and
 * types the text. The filter's match count and translateIndex then map each filtered row back to
 * an index in the full list, which getWordAt turns into the word that is shown.
 */
package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.fenlerel.ixbeto.viewer.WordListAdapter;
import com.fenlerel.ixbeto.viewer.WordListFilter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Typing in the search box filters the sample dictionary's word list, through the word list's adapter. */
@RunWith(RobolectricTestRunner.class)
public class WordListFilterTest {

    List<String> filter(int mode, String typed) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SearchManager manager = SearchManagerTest.freshManager(host);
        String key = manager.getDictionaries()[0].getKey();
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), new File(manager.getCachePathValue(), key).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        // The adapter is set up only after the dictionary is open, so it reads a loaded word list.
        SearchManagerTest.Lookup.run(host, key);
        WordListAdapter words = new WordListAdapter();
        words.setActivity(host);
        words.setDictionary(key);
        words.setFilterMode(mode);
        words.filterBy(typed);
        // Moves the looper clock on by five seconds so that delayed filtering work posted there
        // runs before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        WordListFilter filter = words.getFilter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < filter.getMatchCount(); i++)
            shown.add(manager.getWordAt(filter.translateIndex(i)));
        return shown;
    }

    @Test
    public void typingFiltersTheWordList() throws Exception {
        // Fuzzy mode ignores capitals and the trailing space, so "QUICK " keeps both words;
        // wildcard "qu*ly" keeps one; phrase mode finds "colour".
        assertEquals("[quick, quickly]", filter(WordListFilter.SEARCH_MODE_FUZZY, "QUICK ").toString());
        assertEquals("[quickly]", filter(WordListFilter.SEARCH_MODE_WILDCARD, "qu*ly").toString());
        assertEquals("[colour]", filter(WordListFilter.SEARCH_MODE_PHRASE, "colour").toString());
    }
}
