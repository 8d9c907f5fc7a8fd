/*
 * Each write passes a buffer and a count, so only the first length bytes of buffer hold data on
 * that call.
 */
package search;

/**
 * Receives the recording that a TextSearch fetched and plays it: a download is written through
 * open, write and close, a recording already stored is played with playFile.
 */
public interface SearchRenderer {
    void open(String path) throws java.io.IOException;

    void write(byte[] buffer, int length) throws java.io.IOException;

    void close() throws java.io.IOException;

    void playFile(String path);
}
