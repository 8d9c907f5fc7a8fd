/*
 * A sorted word list, searched by locate against a collation Section and read in pages through
 * readEntries into entry arrays that the caller owns. entryCount bounds the paging, and isPending
 * tells a reader that the list may still grow.
 */
package dictionary;

import java.io.IOException;

import app.codec2.Section;
import net.dalravik.ByteRange;

/**
 * A stored audio list, in collation order: the words of an audio server that have recordings.
 */
public interface IndexFile {
    /** Start: the word's position, -1 when it is not listed; end: the position nearest to it, -1 for an empty list. */
    ByteRange locate(String word, Section collation);

    long entryCount();

    /** Fills entries with count entries from start; those outside the list get no word. */
    void readEntries(long start, int count, IndexEntry[] entries) throws IOException;

    /** Whether the list is still being stored. */
    boolean isPending();
}
