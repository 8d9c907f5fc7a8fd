/*
 * A mutable holder that IndexFile.readEntries fills in place, so one array can be reused.
 */
package dictionary;

/**
 * One entry of an audio list: a word with a recording and its id.
 */
public class IndexEntry {
    public String word;
    public int id;
}
