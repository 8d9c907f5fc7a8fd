/*
 * Adapts one dictionary's headword list for a ListView in three modes: unfiltered (-1), filtered
 * through a WordListFilter (modes 1 to 3), or paged search results from a SearchResultList (mode
 * 4). getCount, getItemViewType, getItem and getView share the same position arithmetic: they add
 * or subtract grouping header rows, a leading row, a separator after pinned matches and a trailing
 * progress row to map list positions to dictionary indexes. Word text comes through the inner
 * DictionaryWordSource from the SearchManager singleton. When another dictionary is loaded there,
 * it queues a WordLoader whose callbacks refresh the list and resume the active search. The filter
 * listener sets noResults, which collapses the list to one row.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.ixbeto.viewer.text.HtmlSpanUtils;

import app.dict.DictRequest;
import app.dictionary.config.ContextListener;
import app.dictionary.config.SearchManager;
import app.codec2.Section;
import app.ui.ThemeActivity;

public class WordListAdapter extends BaseListFragment.BaseListAdapter {
    /**
     * Static, so it switches grouping headers for every adapter at once. When false,
     * getSectionCount returns 0 and isSectionHeader is always false.
     */
    public static boolean groupingEnabled;
    protected Activity activity;
    DictionaryWordSource dictionarySource = null;

    WordListFilter filterSource;

    SearchResultList pagedFilter;

    public boolean noResults = false;

    // Number of section header rows (every 30 items, plus one after the first 4) for the given item count
    public int getSectionCount(int matches) {
        if (!groupingEnabled) {
            return 0;
        }
        int groupCount = matches / 30;
        if (matches != 0 && matches % 30 == 0) {
            groupCount--;
        }
        if (matches > 4) {
            ++groupCount;
        }
        return groupCount;
    }

    protected void clearFilter() {
        // The field is nulled before clear() runs, so any callback fired during clearing counts
        // rows from the full list.
        WordListFilter closeThis = filterSource;
        filterSource = null;

        if (closeThis != null) {
            closeThis.clear();
        }
        noResults = false;
        notifyDataSetChanged();
    }

    /**
     * Sends the text to the WordListFilter if one exists, otherwise to the paged search. It
     * returns false when neither exists, so nothing was filtered. noResults is reset until the
     * next search finishes.
     */
    public boolean filterBy(String filterText) {
        if (filterSource != null) {
            noResults = false;
            filterSource.search(filterText);
            return true;
        }

        if (pagedFilter != null) {
            noResults = false;
            pagedFilter.setSearchText(filterText);
            return true;
        }

        return false;
    }

    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Counts data rows plus headers but not the leading, separator or progress rows;
     * onSearchFinished uses this to set noResults. In mode 4 it reads pagedFilter directly. A
     * filter with a negative match count falls back to the whole dictionary, whose header rows
     * count twice; for example, 60 words with grouping give 60 + 2 × 2 = 64.
     */
    public int computeItemCount() {
        int matchingItems = 0;
        if (dictionarySource != null) {
            if (getFilterMode() == 4) {
                matchingItems = pagedFilter.getMatchCount();
                matchingItems += getSectionCount(matchingItems);
            } else if ((filterSource != null) && (filterSource.getMatchCount() >= 0)) {
                matchingItems = filterSource.getMatchCount();
                matchingItems += getSectionCount(matchingItems);
            } else {
                matchingItems = dictionarySource.size();
                matchingItems += (getSectionCount(matchingItems) * 2);
            }
        }
        return matchingItems;
    }

    @Override
    public int getCount() {
        if (noResults) {

            return 1;
        }

        if (dictionarySource == null) {
            return 0;
        }

        if (getFilterMode() == 4) {
            int matchingItems = pagedFilter.getMatchCount();
            if (matchingItems > 0) {
                matchingItems++;
            }
            if (pagedFilter.getPinnedCount() > 0 &&
                    pagedFilter.getMatchCount() > pagedFilter.getPinnedCount()) {
                // one for the match separator
                matchingItems++;
            }
            if (pagedFilter.isSearching()) {
                matchingItems++;
            }
            matchingItems += getSectionCount(pagedFilter.getMatchCount());
            return matchingItems;
        } else if (filterSource != null) {
            int matchingItems = filterSource.getMatchCount();
            if (matchingItems >= 0) {
                if (filterSource.isSearching()) {
                    matchingItems++;
                }
                matchingItems += getSectionCount(filterSource.getMatchCount());
                return matchingItems;
            }
        }

        int count = dictionarySource.size();
        return count + getSectionCount(count) * 2;
    }

    @Override
    public Object getItem(int position) {
        int translatedIndex = -1;
        if (getFilterMode() == 4) {
            if (position > 0) {
                position--;
            }

            position = position - getSectionCount(position);
            int seperatorCount = pagedFilter.getPinnedCount() > 0 &&
                    position > pagedFilter.getPinnedCount() ? 1 : 0;

            translatedIndex = pagedFilter.getMatchAt(position - seperatorCount);
        } else if (getFilterMode() != -1) {
            position = position - getSectionCount(position);
            // translate the shown index into the original index
            translatedIndex = filterSource.translateIndex(position);
        } else {
            translatedIndex = position - getSectionCount(position);
        }

        DictRequest req = new DictRequest();
        req.setLocateMethod((byte) 1);
        req.setIndex(translatedIndex);

        return getDictionaryIdentifier() + "?" + req.toString();
    }

    @Override
    public int getItemViewType(int position) {
        if (noResults) {
            return 5;
        }
        if (pagedFilter != null) {
            if (pagedFilter.getPinnedCount() > 0) {
                if (position == 0) {
                    return 2;
                }
                position--;
            }
            if (pagedFilter.getMatchCount() > pagedFilter.getPinnedCount()) {
                int groupCount = getSectionCount(position);
                if (!isSectionHeader(position) &&
                        groupCount + pagedFilter.getPinnedCount() == position) {
                    return 3;
                }
                if (position > groupCount + pagedFilter.getPinnedCount()) {
                    position--;
                }
            }

            if (pagedFilter.getMatchCount() == position)
                return 1;
        }

        if (isSectionHeader(position)) {
            return 4;
        }

        if (filterSource != null && filterSource.getMatchCount() == position)
            return 1;
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int elementType = getItemViewType(position);
        if (elementType == 5) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.c0, null);
            }
            return convertView;
        } else if (elementType == 1) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.o0, null);
            }
            return convertView;
        } else if (elementType == 2) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.S, null);
            }
            return convertView;
        } else if (elementType == 3) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.T, null);
            }
            return convertView;
        } else if (elementType == 4) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.T, null);
            }
            return convertView;
        }

        View row = super.getView(position, convertView, parent);
        ImageView mark = row.findViewById(R.id.F0);
        TextView wordName = row.findViewById(R.id.v3);

        int translatedIndex = -1;

        if (getFilterMode() == 4) {
            position = position - 1;

            int groupCount = getSectionCount(position);
            int seperatorCount = pagedFilter.getPinnedCount() > 0 &&
                    position > groupCount + pagedFilter.getPinnedCount() ? 1 : 0;
            position = position - seperatorCount;
            position -= groupCount;

            translatedIndex = pagedFilter.getMatchAt(position);
        } else if (getFilterMode() != -1) {
            position = position - getSectionCount(position);
            // translate the shown index into the original index
            translatedIndex = filterSource.translateIndex(position);
        } else {
            translatedIndex = position - getSectionCount(position);
        }

        String name = dictionarySource.getText(translatedIndex);
        // Builds spans from the stored markup using the symbol typeface. In a dark theme a white
        // span over the whole text overrides any colour from the markup. A null word clears the
        // row's text.
        if (name != null) {
            Spannable spannable = HtmlSpanUtils.buildStyledText(name,
                    IxbeToApp.getSymbolTypeface(activity));
            if (ThemeActivity.isDarkTheme(getHostActivity())) {
                spannable.setSpan(new android.text.style.ForegroundColorSpan(
                        Color.WHITE), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            wordName.setText(spannable);
        } else {
            wordName.setText(null);
        }
        return row;
    }

    public DictionaryWordSource getSource() {
        return dictionarySource;
    }

    /**
     * This is the dictionary id given to DictionaryWordSource, or null before setDictionary gives
     * a non-null id. getItem uses it as the prefix of each item string.
     */
    public String getDictionaryIdentifier() {
        if (dictionarySource == null) {
            return null;
        }
        return dictionarySource.getName();
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        int filterMode = getFilterMode();
        boolean isLast;
        if (filterMode == -1) {
            return true;
        } else if (filterMode == 4) {
            isLast = pagedFilter.isSearching() && position + 1 == getCount();
            return !isLast;
        }
        if (!filterSource.isSearching()) {
            return true;
        } else if (position + 1 == getCount()) {
            return false;
        }
        return true;
    }

    public WordListFilter getFilter() {
        return filterSource;
    }

    public String getFilterText() {
        return (getFilter() != null) ? getFilter().getFilter() : null;
    }

    /**
     * Returns 4 whenever a paged search exists, whatever filterSource holds; otherwise the
     * filter's own mode, or -1 when there is no filter.
     */
    public int getFilterMode() {
        return (pagedFilter != null ? 4 :
                (filterSource != null ? filterSource.getMode() : -1));
    }

    public String getFilterLabel() {
        return (pagedFilter != null ? pagedFilter.getSearchText() :
                (getFilter() != null ? getFilter().getQuery() : null));
    }

    /**
     * Headers sit at position 4 and at every nonzero multiple of 30, matching the counts from
     * getSectionCount.
     */
    public boolean isSectionHeader(int position) {
        if (!groupingEnabled) {
            return false;
        }
        if (position == 4) {
            return true;
        } else if (position != 0 && position % 30 == 0) {
            return true;
        }
        return false;
    }

    public boolean isNoResults() {
        return noResults;
    }

    /**
     * Shared by every WordListFilter that setFilterMode creates. A finished search with no
     * countable rows switches the list to the single no-results row, and updates restart the
     * filter's search.
     */
    final WordListFilter.FilterListener dataListener = new WordListFilter.FilterListener() {

        @Override
        public void
            onSearchFinished() {
            noResults = computeItemCount() == 0;
            notifyDataSetChanged();
        }

        @Override
        public void onCleared() {
            notifyDataSetChanged();
        }

        @Override
        public void onCancelled() {
            notifyDataSetChanged();
        }

        @Override
        public void onUpdate() {
            if (filterSource != null) {
                filterSource.resumeSearch();
            }
            notifyDataSetChanged();
        }
    };

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Drops the word source and any WordListFilter but keeps a paged search. A null id leaves the
     * adapter empty, since getCount then returns 0.
     */
    public void setDictionary(String dictId) {
        dictionarySource = null;
        if (filterSource != null) {
            filterSource.clear();
            filterSource = null;
        }

        if (dictId != null)
            dictionarySource = new DictionaryWordSource(dictId);

        notifyDataSetChanged();
    }

    /**
     * Only a WordListFilter takes the query; a paged search is unaffected.
     */
    public void setQuery(String query) {
        if (getFilter() != null) {
            getFilter().setFilter(query);
        }
    }

    /**
     * Does nothing when the mode is unchanged. Mode -1 cancels paging and clears the filter. Modes
     * 1 to 3 cancel paging, then reuse the filter with the new mode or create one over
     * dictionarySource, which should already be set. Mode 4 clears the filter and starts a new
     * SearchResultList bound to this adapter. Any other value throws.
     */
    public void setFilterMode(int newMode) {
        if (getFilterMode() == newMode) {
            return;
        }
        switch (newMode) {
            case -1:
                if (pagedFilter != null) {
                    pagedFilter.cancelSearch();
                    pagedFilter = null;
                }
                clearFilter();
                break;
            case 1:
            case 2:
            case 3:
                if (pagedFilter != null) {
                    pagedFilter.cancelSearch();
                    pagedFilter = null;
                }
                if (filterSource == null) {
                    filterSource = new WordListFilter(dictionarySource, dataListener, newMode);
                } else {
                    filterSource.setMode(newMode);
                }
                break;
            case 4:
                clearFilter();
                pagedFilter = new SearchResultList(this);
                break;
            default:
                throw new RuntimeException("Unknown filtering mode");
        }
        notifyDataSetChanged();
    }

    /**
     * Exposes SearchManager to WordListFilter for one dictionary id. SearchManager holds a single
     * current dictionary, so reads first check through ensureLoaded that it is this one.
     */
    class DictionaryWordSource implements WordListFilter.WordSource {
        String name;

        /**
         * Stays -1 until size() runs or a WordLoader finishes.
         */
        int wordCount = -1;
        WordLoader loader;

        public DictionaryWordSource(String dictionaryId) {
            this.name = dictionaryId;
        }

        @Override
        public String headwordAt(int index) {
            // If the dictionary isn't loaded, queue it to be loaded.
            if (ensureLoaded(false)) {
                return null;
            }
            String word = SearchManager.getInstance(getHostActivity()).getHeadwordAt(index);

            if (word == null) {
                // reload the data -- it probably went away
                ensureLoaded(true);
            }
            return word;
        }

        @Override
        public int size() {
            // Reads from whatever dictionary is current, without checking that it is this one, and
            // caches the result.
            wordCount = SearchManager.getInstance(getHostActivity()).getWordCount();
            return wordCount;
        }

        @Override
        public String getTextAt(int index, boolean ignRequestLock) {
            if (ignRequestLock) {
                // If the dictionary isn't loaded, queue it to be loaded.
                if (ensureLoaded(false)) {
                    return null;
                }
            }
            String word = SearchManager.getInstance(getHostActivity()).getTextAt(index);
            if (word == null) {
                // reload the data -- it probably went away
                ensureLoaded(true);
            }
            return word;
        }

        @Override
        public Section getDictionary() {
            return SearchManager.getInstance(getHostActivity()).getDictionary();
        }

        @Override
        public String getLanguage() {
            return SearchManager.getInstance(getHostActivity()).getLanguage();
        }

        /**
         * Returns false only when no reload is forced and the adapter's dictionary is current;
         * otherwise a load is pending and it returns true. A pending loader with the same cache
         * key is kept, so repeated calls queue nothing new. A loader for a different id is
         * cancelled and replaced.
         */
        boolean ensureLoaded(boolean forceReLoad) {
            SearchManager manager = SearchManager.getInstance(getHostActivity());

            // is the proper dictionary loaded? if not, queue it to be loaded

            if (!forceReLoad && getDictionaryIdentifier().equals(manager.getCurrentDictionaryId())) {
                return false;
            }

            if (loader != null) {
                if (loader.getCacheKey().equals(name)) {
                    return true;
                }
                manager.cancelLoad(loader);
            }

            loader = new WordLoader(name);
            manager.load(loader);
            return true;
        }

        public String getName() {
            return name;
        }

        /**
         * Receives load callbacks from SearchManager for the queued dictionary and turns them into
         * list refreshes.
         */
        class WordLoader extends ContextListener {
            WordLoader(String dictId) {
                super(dictId);
            }

            @Override
            protected Context getListenerContext() {
                return getHostActivity();
            }

            /**
             * Set by handleError so that the next onLoaded skips its refresh; onLoaded then resets
             * it.
             */
            boolean loaded = false;

            @Override
            public void onLoaded() {
                // Cleared first, so a later ensureLoaded can queue a new loader instead of
                // treating this one as pending.
                loader = null;
                if (wordCount < 0) {
                    wordCount = SearchManager.getInstance(getListenerContext()).getWordCount();
                }
                // If handleError ran before this, the refresh is skipped once, and then the flag
                // is reset.
                if (!loaded) {
                    onRefresh();
                }
                loaded = false;

                super.onLoaded();
            }

            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onRefresh() {
                notifyDataSetChanged();
                WordListFilter query = getFilter();
                if (query != null) {
                    query.resumeSearch();
                } else if (pagedFilter != null) {
                    pagedFilter.resumeFullSearch();
                }
            }

            @Override
            public void handleError(Throwable t) {
                // Cancels the filter's search, since its data did not load, before passing the
                // error to the base handler.
                loaded = true;

                if (getFilter() != null) {
                    getFilter().cancel();
                }
                super.handleError(t);
            }

            /**
             * This is the requested dictionary id; ensureLoaded compares it with the source's name
             * to decide whether this loader already covers the request.
             */
            String getCacheKey() {
                return getRequestedId();
            }
        }
    }
}
