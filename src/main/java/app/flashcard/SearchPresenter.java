package app.flashcard;

import java.util.Random;

import app.dictionary.config.ContextListener;
import app.dictionary.config.SearchManager;
import com.fenlerel.android.BaseApplication;

/** Flashcards of count words of the open dictionary, from its start or picked at random. */
public class SearchPresenter extends FlashcardPresenter {
    private final int[] entries;

    public SearchPresenter(int count, boolean shuffle, ContextListener listener) {
        super(count, false);
        SearchManager manager = SearchManager.getInstance(BaseApplication.getInstance());
        int words = Math.max(1, manager.getWordCount());
        Random random = new Random();
        entries = new int[count];
        for (int i = 0; i < count; i++)
            entries[i] = shuffle ? random.nextInt(words) : i % words;
    }

    @Override
    protected String getKeyword(int item) {
        return SearchManager.getInstance(BaseApplication.getInstance()).getWordAt(entries[item]);
    }

    @Override
    protected String getAnswer(int item) {
        return null;
    }
}
