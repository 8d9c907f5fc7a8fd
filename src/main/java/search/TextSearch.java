/*
 * setRenderer comes before search, since the fetched recording goes to that renderer; failures
 * come back as SearchException codes.
 */
package search;

import app.dictionary.config.EngineBase;

/**
 * A pronunciation search started by the engine: it fetches the recording of a word from the
 * dictionary's audio server and hands it to the renderer. net.dalravik.WavDownloader does the work.
 */
public interface TextSearch {
    void setRenderer(SearchRenderer renderer);

    void search(EngineBase host, String word) throws SearchException;
}
