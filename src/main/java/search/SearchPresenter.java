/*
 * Every method takes the dictionary's name as key. An audio list is read back with openIndex, made
 * from a stream with createIndex and dropped with deleteIndex. Paths built on getAudioDirectory
 * can be tested with fileExists.
 */
package search;

import java.io.IOException;
import java.io.InputStream;

import dictionary.CollationData;
import dictionary.IndexFile;

/**
 * Local store of a pronunciation search: registered dictionaries, their audio files and the audio
 * lists and collation tables of their servers.
 */
public interface SearchPresenter {
    void registerDictionary(String dict) throws IOException;

    /** The folder of the dictionary's recordings, ending in "/". */
    String getAudioDirectory(String dict);

    boolean fileExists(String path);

    /** The stored audio list; an IOException when none is stored. */
    IndexFile openIndex(String dict) throws IOException;

    CollationData openCollation(String dict);

    /** Stores the audio list read from list and opens it. */
    IndexFile createIndex(String dict, InputStream list) throws IOException;

    void deleteIndex(String dict);
}
