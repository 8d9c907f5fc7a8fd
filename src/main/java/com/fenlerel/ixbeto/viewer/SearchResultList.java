package com.fenlerel.ixbeto.viewer;

import java.util.ArrayList;
import java.util.List;

/**
 * The paged search of the word list (filter mode 4): the words that start with the text come
 * first (pinned), then the other words that contain it.
 */
public class SearchResultList {
    private final WordListAdapter adapter;
    private final List<Integer> matches = new ArrayList<>();
    private int pinnedCount;
    private String searchText;
    private boolean waiting;

    public SearchResultList(WordListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSearchText(String text) {
        searchText = text;
        matches.clear();
        pinnedCount = 0;
        waiting = false;
        WordListFilter.WordSource source = adapter.getSource();
        if (text != null && text.length() > 0 && source != null) {
            String lower = text.toLowerCase();
            List<Integer> others = new ArrayList<>();
            for (int i = 0; i < source.size(); i++) {
                String word = source.headwordAt(i);
                if (word == null) {
                    // a block of the word list is still loading: resumeFullSearch runs the search again
                    waiting = true;
                    matches.clear();
                    adapter.notifyDataSetChanged();
                    return;
                }
                word = word.toLowerCase();
                if (word.startsWith(lower))
                    matches.add(i);
                else if (word.contains(lower))
                    others.add(i);
            }
            pinnedCount = matches.size();
            matches.addAll(others);
            adapter.dataListener.onSearchFinished();
        }
        adapter.notifyDataSetChanged();
    }

    public String getSearchText() {
        return searchText;
    }

    public int getMatchCount() {
        return matches.size();
    }

    public int getPinnedCount() {
        return pinnedCount;
    }

    public int getMatchAt(int position) {
        return position >= 0 && position < matches.size() ? matches.get(position) : -1;
    }

    /** The search runs at once when the text is set; it waits only for the word list to load. */
    public boolean isSearching() {
        return waiting;
    }

    /** The word list has loaded: a search that waited for it runs again. */
    public void resumeFullSearch() {
        if (waiting)
            setSearchText(searchText);
    }

    public void cancelSearch() {
        matches.clear();
        pinnedCount = 0;
    }
}
