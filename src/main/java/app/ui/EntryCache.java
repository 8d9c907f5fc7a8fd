package app.ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Size-bounded cache ordered from least to most recently stored; eviction resets old entries
 * rather than removing their keys.
 */
public class EntryCache {
    private int maxSize = 2 * 1024 * 1024;
    private int currentSize = 0;
    private Vector order = new Vector();
    private Hashtable entries = new Hashtable();

    public EntryCache(int size) {
        maxSize = size;
    }

    // add an entry to the cache with a given key.
    public void put(String key, ImageInfo entry) {
        synchronized (entries) {
            if (entry != null) {
                // Eviction runs before the size is added, so space is freed for this entry's count
                // first.
                evict(entry.getCount());
                currentSize += entry.getCount();
            }
            ImageInfo previous = (ImageInfo) entries.get(key);
            if (previous != null) currentSize -= previous.getCount();

            // remove previous value and store it again
            for (int i = 0; i < order.size(); i++) {
                // Removing while the index advances skips the element after a match, so only
                // single occurrences of a key are reliably removed.
                if (((String)order.elementAt(i)).compareTo(key) == 0) order.removeElementAt(i);
            }
            // The key goes to the end, making it the newest and last to be evicted.
            order.addElement(key);
            entries.put(key, entry);
        }
    }

    // check if an entry exists in the cache.
    public boolean contains(Object key) {
        synchronized (entries) {
            return entries.containsKey(key);
        }
    }

    // free enough space to store an entry with a given length.
    void evict(int length) {
        for (int i = 0; i < order.size(); i++) {
            // Stops as soon as the new length fits; if every entry is reset and it still does not
            // fit, the size may exceed maxSize.
            if (currentSize + length <= maxSize) break;

            String oldestKey = (String) order.elementAt(i);
            ImageInfo oldestEntry = (ImageInfo) entries.get(oldestKey);
            if (oldestEntry != null && oldestEntry.getCount() > 0) {
                currentSize -= oldestEntry.getCount();
                // The entry stays in the map and order list; only its data is cleared, so
                // contains() still reports the key.
                oldestEntry.reset();
            }
        }
    }

    // get an entry associated with a given key.
    public ImageInfo get(String key) {
        return (ImageInfo)entries.get(key);
    }

    // checks if the cache is full.
    public boolean isFull() {
        return (currentSize >= maxSize);
    }

    // update an entry with all properties.
    public void update(String key, Object image, int xLength, int yLength, int count) {
        synchronized (entries) {
            ImageInfo entry = (ImageInfo) entries.get(key);
            if (entry == null) return;

            // Space is freed before the old count is subtracted, so eviction may reset more than
            // needed, or reset this same entry.
            evict(count);

            currentSize -= entry.getCount();
            entry.toggleImage(image);
            entry.setWidth(xLength);
            entry.setHeight(yLength);
            entry.setCount(count);
            entry.setLoaded(true);
            // currentSize is adjusted by the difference between the old and new count.
            currentSize += entry.getCount();

            for (int i = 0; i < order.size(); i++)
            {
                if (((String)order.elementAt(i)).compareTo(key) == 0) order.removeElementAt(i);
            }
            order.addElement(key);
        }
    }
}
