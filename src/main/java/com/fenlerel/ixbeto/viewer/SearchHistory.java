package com.fenlerel.ixbeto.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The recent words, newest first, kept in IxbeToApp's history preferences: the article url, the
 * word shown and the query it was searched with.
 */
public class SearchHistory {
    public static class Entry {
        final String uri;
        final String word;
        public final String query;

        Entry(String uri, String word, String query) {
            this.uri = uri;
            this.word = word;
            this.query = query;
        }

        public String getUri() {
            return uri;
        }

        public String getWord() {
            return word;
        }

        public String getDisplayText() {
            return word;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();
    private int currentIndex;

    public static SearchHistory load(Context context) {
        SharedPreferences prefs = IxbeToApp.getHistoryPreferences(context);
        SearchHistory history = new SearchHistory();
        int count = prefs.getInt("count", 0);
        for (int i = 0; i < count; i++)
            history.entries.add(new Entry(prefs.getString("uri_" + i, null),
                    prefs.getString("word_" + i, ""), prefs.getString("query_" + i, null)));
        history.currentIndex = prefs.getInt("current", 0);
        return history;
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = IxbeToApp.getHistoryPreferences(context).edit().clear();
        editor.putInt("count", entries.size());
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            editor.putString("uri_" + i, e.uri).putString("word_" + i, e.word).putString("query_" + i, e.query);
        }
        editor.putInt("current", currentIndex);
        editor.apply();
    }

    /** Puts the article of uri first, dropping its older entry. */
    public void add(String word, String uri, String query) {
        int old = indexOfUri(uri);
        if (old != -1)
            entries.remove(old);
        entries.add(0, new Entry(uri, word, query));
    }

    /** Records an opened article in the stored history. */
    public static void addWord(Context context, String word, String uri, String query) {
        SearchHistory history = load(context);
        history.add(word, uri, query);
        history.save(context);
    }

    public int size() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).uri != null && entries.get(i).uri.equals(uri))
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
