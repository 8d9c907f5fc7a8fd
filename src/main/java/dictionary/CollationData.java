/*
 * Gets, replaces or clears the byte table that orders an audio server's list; reads and writes may
 * throw IOException.
 */
package dictionary;

import java.io.IOException;

/**
 * The stored collation table of an audio server, which orders its audio list.
 */
public interface CollationData {
    /** The table, null when none is stored. */
    byte[] getData() throws IOException;

    void setData(byte[] data) throws IOException;

    void clear();
}
