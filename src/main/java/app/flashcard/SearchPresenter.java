/*
 * Picks dictionary word indexes up front and turns each into a keyword URL from the active
 * dictionary's key and a DictRequest naming that index. The front text is read from the search
 * manager.
 */
package app.flashcard;

import java.util.Random;

import app.dict.DictRequest;
import app.dictionary.config.ContextListener;
import app.dictionary.config.SearchManager;
import com.fenlerel.android.BaseApplication;

/** Flashcards of count words of the open dictionary, from its start or picked at random. */
public class SearchPresenter extends FlashcardPresenter {
    private final int[] entries;

    public SearchPresenter(int count, boolean shuffle, ContextListener listener) {
        // The base order stays unshuffled, because the randomness is applied here, when the
        // entries are picked.
        super(count, false);
        // At least 1, so neither nextInt nor the modulo ever sees zero.
        int words = Math.max(1, manager().getWordCount());
        Random random = new Random();
        entries = new int[count];
        for (int i = 0; i < count; i++)
            entries[i] = shuffle ? random.nextInt(words) : i % words;
    }

    private static SearchManager manager() {
        return SearchManager.getInstance(BaseApplication.getInstance());
    }

    /** The article url of the entry. */
    @Override
    protected String getKeyword(int item) {
        DictRequest request = new DictRequest();
        request.setIndex(entries[item]);
        return manager().getActiveDictionary(BaseApplication.getInstance()).getKey() + "?" + request;
    }

    @Override
    protected String getAnswer(int item) {
        return manager().getWordAt(entries[item]);
    }
}
