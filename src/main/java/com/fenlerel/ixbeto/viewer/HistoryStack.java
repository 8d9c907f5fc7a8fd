/*
 * Back-navigation history of article keys, with a saved scroll position for each entry. index
 * marks the current entry, and any entries after it are forward history. push appends after the
 * current entry and drops the forward entries, while goBack only moves index.
 */
package com.fenlerel.ixbeto.viewer;

import java.util.ArrayList;

class HistoryStack {
    class HistoryEntry {
        String key;
        int position = 0;
    };
    ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
    /**
     * Stays -1 until the first push; currentKey and currentPosition need at least one push first.
     */
    int index = -1;

    public void push(String key) {
        // Pushing the key that is already current is a no-op, and so is pushing null over null.
        if (entries.size() > 0) {
            if (key != null) {
                if (key.equals(currentKey())) {
                    return;
                }
            } else if (currentKey() == null) {
                return;
            }
        }

        index++;

        // drop any forward entries before appending
        while (entries.size() > index) {
            // Example: entries a,b,c with index moved back to 1; pushing d sets index to 2,
            // removes c and leaves a,b,d.
            entries.remove(index);
        }

        HistoryEntry e = new HistoryEntry();
        e.key = key;

        entries.add(e);
    }

    public boolean canGoBack() {
        return index > 0;
    }

    public void clearForward() {
        int clearIndex = index + 1;
        while (entries.size() > clearIndex) {
            entries.remove(clearIndex);
        }
    }

    public void goBack() {
        if (!canGoBack()) {
            // Throws when the current entry is the first one or nothing has been pushed.
            throw new RuntimeException("OPSS");
        }
        index--;
    }

    public int currentPosition() {
        return entries.get(index).position;
    }

    public int positionAt(int i) {
        return entries.get(i).position;
    }

    public void setCurrentPosition(int position) {
        entries.get(index).position = position;
    }

    public int size() {
        return entries.size();
    }

    public String currentKey() {
        return entries.get(index).key;
    }

    public String keyAt(int i) {
        return entries.get(i).key;
    }
};
