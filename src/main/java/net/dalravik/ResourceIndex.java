/*
 * Pairs an IndexTable built over the given bytes with its IndexFile. lookup answers from the
 * cached window first, and reads from the file through find only when search sets done.
 */
package net.dalravik;

import java.io.IOException;

import app.codec2.Section;
import dictionary.IndexFile;
import search.SearchException;
import app.errors.FormatException;

public class ResourceIndex {
    protected IndexTable table;
    protected IndexFile source;

    public ResourceIndex(IndexFile source2, byte[] bytes) throws IOException, SearchException, FormatException {
        Section data = new Section(bytes);
        this.table = new IndexTable(data);
        this.source = source2;
    }

    public int lookup(String word) {
        IndexTable.LookupResult result = this.table.search(word);
        if (result.done) {
            return this.table.find(this.source, word);
        }
        return result.result;
    }
}
