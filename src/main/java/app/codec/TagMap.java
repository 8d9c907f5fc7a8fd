/*
 * Fixed 17-bucket chained hash table from tag names to TextStyle objects, filled by put and read
 * by get. Keys are matched with equals inside a bucket, and bucketIndex checks for a non-null key
 * through DebugLog.check.
 */
package app.codec;

import util.debug.DebugLog;

/**
 * Hash map for named tag styles, keyed by tag name string.
 * Hash buckets indexed by string hash code, then searched linearly within bucket.
 */
public class TagMap {

    Entry[] buckets = new Entry[17];

    public TagMap() {}

    protected int bucketIndex(String key) {
        DebugLog.check(key != null);
        int hash = key.hashCode();
        // A negative hash is negated before the modulo: for example -40 becomes 40, and 40 % 17
        // picks bucket 6.
        if (hash < 0) hash = -hash;
        return hash % 17;
    }

    void clear() {
        for (int i = 0; i < 17; i++) {
            Entry current = buckets[i];
            while (current != null) {
                current.key = null;
                // The link is saved before current.next is nulled, or the walk down the chain
                // would stop after one entry.
                Entry next = current.next;
                current.next = null;
                current = next;
            }
            buckets[i] = null;
        }
    }

    public TextStyle get(String key) {
        int idx = bucketIndex(key);
        for (Entry current = buckets[idx]; current != null; current = current.next) {
            if (key.equals(current.key)) {
                return current.value;
            }
        }
        return null;
    }

    public boolean put(String key, TextStyle value) {
        Entry entry = new Entry();
        entry.value = value;
        entry.key = key;
        int idx = bucketIndex(key);
        // New entries go to the head of the chain and existing ones are not replaced, so after a
        // duplicate put, get finds the newest value first; put always returns true.
        entry.next = buckets[idx];
        buckets[idx] = entry;
        return true;
    }

    static class Entry {

        TextStyle value;
        String key;
        Entry next;
    }
}
