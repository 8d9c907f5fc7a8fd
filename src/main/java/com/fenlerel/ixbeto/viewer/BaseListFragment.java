/*
 * Shows a ListView filled by a WordListAdapter for the active dictionary and filters it by a
 * query. The query comes either from the arguments or from later setQuery calls by the search box.
 * Tapping a row of view type 0 passes that row's item to MainActivity.openArticle. The query is
 * written back into the arguments, so when the view is built again the list returns with the same
 * filter.
 */
package com.fenlerel.ixbeto.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.dictionary.config.SearchManager;

/**
 * The word list of the open dictionary, filtered by the search box; a picked word opens its
 * article.
 */
public class BaseListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /** The rows of a list; a word row is the word_list_item layout. */
    public static abstract class BaseListAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only if it has the v3 view of the word_list_item layout; a
            // row of any other layout is replaced by a fresh inflate.
            if (convertView == null || convertView.findViewById(R.id.v3) == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.word_list_item, parent, false);
            }
            return convertView;
        }
    }

    private WordListAdapter adapter;

    public static BaseListFragment newInstance(String query) {
        BaseListFragment fragment = new BaseListFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // A new adapter is made for every view, bound to the key of whichever dictionary is active
        // at that moment.
        adapter = new WordListAdapter();
        adapter.setActivity(getActivity());
        adapter.setDictionary(SearchManager.getInstance(getActivity()).getActiveDictionary(getActivity()).getKey());
        adapter.setFilterMode(4);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        if (getArguments() != null)
            setQuery(getArguments().getString("query"));
        return list;
    }

    public void setQuery(String query) {
        if (getArguments() != null)
            getArguments().putString("query", query); // the list that onCreateView builds again after Back
        // Before onCreateView runs, the query is only stored in the arguments, and onCreateView
        // applies it.
        if (adapter != null)
            adapter.filterBy(query);
    }

    public WordListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows of view type 0 open an article; other row types are ignored, and so are taps
        // when the host is not MainActivity.
        if (adapter.getItemViewType(position) == 0 && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).openArticle((String) adapter.getItem(position));
    }
}
