/*
 * Keeps a window of 256 entries from an IndexFile and answers word lookups from it. search does a
 * binary search of the cached window using Section.compare, and reports done when the window is
 * empty or the word falls outside it. find then asks the source where the word lies, picks a new
 * window start near it, reloads the 256 entries and returns the id found at the word's position.
 * Both methods return 1 when the word cannot be resolved.
 */
package net.dalravik;

import java.io.IOException;

import app.codec2.Section;
import util.debug.DebugLog;
import dictionary.IndexEntry;
import dictionary.IndexFile;

class IndexTable {
    protected IndexEntry[] entries;
    protected Section data;

    class LookupResult {
        /**
         * Set when search could not settle the word from the current window and a reload through
         * find is needed.
         */
        boolean done;
        int result;

        LookupResult(int result2, boolean done2) {
            this.result = result2;
            this.done = done2;
        }
    }

    public IndexTable(Section data2) {
        this.data = data2;
        this.entries = new IndexEntry[256];
        for (int i = 0; i < 256; i++) {
            this.entries[i] = new IndexEntry();
        }
    }

    public int find(IndexFile source, String word) {
        ByteRange range = source.locate(word, this.data);
        // An end of -1 means the source gave no position for the word, so nothing is reloaded.
        if (range.end == -1) {
            return 1;
        }
        // choose where the block of 256 entries around the word starts
        long start = -1;
        if (this.entries[0].word != null) {
            if (this.data.compare(word.getBytes(), this.entries[0].word.getBytes(), false, false) < 0) {
                // The word sorts before the current window, so the new window is placed to end
                // just past it: with range.end 1000, start is 770.
                start = range.end < 230 ? 0 : range.end - 230;
            }
            if (this.data.compare(word.getBytes(), this.entries[255].word.getBytes(), false, false) > 0) {
                // The word sorts after the current window, so the new window starts just before
                // it: with range.end 1000, start is 975.
                start = range.end < 25 ? 0 : range.end - 25;
            }
            DebugLog.check(start != -1);
        } else {
            // With no window loaded yet, the word is centred: with range.end 1000, start is 872,
            // and below 128 start is 0.
            start = range.end < 128 ? 0 : range.end - 128;
        }
        if (256 + start >= source.entryCount()) {
            // The window is kept inside the source. For example, 1000 entries gives start 744.
            start = source.entryCount() - 256;
        }
        try {
            source.readEntries(start, 256, this.entries);
            // The window is reloaded even when range.start is -1, but without a start position
            // there is no entry to return.
            if (range.start == -1) {
                return 1;
            }
            DebugLog.check(range.start - start >= 0 && range.start - start < ((long) this.entries.length));
            // The word's offset inside the new window picks the entry, e.g. range.start 1005 with
            // start 975 reads entry 30.
            return this.entries[(int) (range.start - start)].id;
        } catch (IOException e) {
            return 1;
        }
    }

    public LookupResult search(String word) {
        // An empty window cannot answer, so the caller is told to use find.
        if (this.entries[0].word == null) {
            return new LookupResult(1, true);
        }
        int cmpres = this.data.compare(word.getBytes(), this.entries[0].word.getBytes(), false, false);
        if (cmpres < 0) {
            return new LookupResult(1, true);
        }
        if (cmpres == 0) {
            return new LookupResult(this.entries[0].id, false);
        }
        cmpres = this.data.compare(word.getBytes(), this.entries[255].word.getBytes(), false, false);
        if (cmpres > 0) {
            return new LookupResult(1, true);
        }
        if (cmpres == 0) {
            return new LookupResult(this.entries[255].id, false);
        }
        // Entries 0 and 255 were already compared above, so the binary search covers only 1 to
        // 254.
        int low = 1;
        int high = 254;
        while (low <= high) {
            int middle = (low + high) / 2;
            cmpres = this.data.compare(word.getBytes(), this.entries[middle].word.getBytes(), false, false);
            if (cmpres < 0) {
                high = middle - 1;
            } else if (cmpres > 0) {
                low = middle + 1;
            } else {
                return new LookupResult(this.entries[middle].id, false);
            }
        }
        // The word lies within the window's range but has no entry; done stays false, so the
        // caller returns 1 without reloading.
        return new LookupResult(1, false);
    }
}
