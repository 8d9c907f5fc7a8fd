package search;

import java.io.IOException;

/**
 * Local store of a pronunciation search: registered dictionaries and their audio files.
 */
public interface SearchPresenter {
    void registerDictionary(String dict) throws IOException;

    /** The folder of the dictionary's recordings, ending in "/". */
    String getAudioDirectory(String dict);

    boolean fileExists(String path);
}
