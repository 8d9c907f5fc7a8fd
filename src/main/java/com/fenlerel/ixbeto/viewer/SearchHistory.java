/*
 * Keeps a list of recently opened words, newest first, and persists it to the history preferences
 * as numbered keys. load rebuilds the list from "count" and the keys word0, uri0, query0 and so
 * on, and save writes the same layout back, so the two must agree on key names. add is the only
 * way entries enter, and it keeps each url at most once. currentIndex is stored with the entries
 * but changes only through setCurrentIndex and clear.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent words, newest first, kept in IxbeToApp's history preferences: each entry is the
 * word shown, the article's url and the text that was searched for.
 */
public class SearchHistory {

    public static class Entry {
        final String word;
        final String uri;
        public final String query;

        Entry(String word, String uri, String query) {
            this.word = word;
            this.uri = uri;
            this.query = query;
        }

        public String getWord() {
            return word;
        }

        public String getUri() {
            return uri;
        }

        public String getDisplayText() {
            return word;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private int currentIndex;

    public static SearchHistory load(Context context) {
        SharedPreferences prefs = IxbeToApp.getHistoryPreferences(context);
        SearchHistory history = new SearchHistory();
        // With nothing saved, the count defaults to 0 and the history loads empty.
        int count = prefs.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            history.entries.add(new Entry(prefs.getString("word" + i, null), prefs.getString("uri" + i, null),
                    prefs.getString("query" + i, null)));
        }
        history.currentIndex = prefs.getInt("current", 0);
        return history;
    }

    public void save(Context context) {
        // Clearing first removes keys left from a longer list: saving 3 entries after 5 drops
        // word3 and word4 instead of leaving them beside a count of 3.
        SharedPreferences.Editor editor = IxbeToApp.getHistoryPreferences(context).edit().clear();
        editor.putInt("count", entries.size());
        for (int i = 0; i < entries.size(); i++) {
            editor.putString("word" + i, entries.get(i).word);
            editor.putString("uri" + i, entries.get(i).uri);
            editor.putString("query" + i, entries.get(i).query);
        }
        editor.putInt("current", currentIndex);
        // apply commits in the background without blocking the caller.
        editor.apply();
    }

    /** A word opened again moves to the top. */
    public void add(String word, String uri, String query) {
        // Entries are matched by url, not by word: adding B to [A, B, C] removes index 1 and
        // reinserts it at 0, giving [B, A, C].
        int index = indexOfUri(uri);
        if (index != -1)
            entries.remove(index);
        entries.add(0, new Entry(word, uri, query));
    }

    public int size() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    public void remove(int index) {
        entries.remove(index);
    }

    public void clear() {
        entries.clear();
        currentIndex = 0;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }
}
