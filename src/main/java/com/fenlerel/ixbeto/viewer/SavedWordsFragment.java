/*
 * Lists the stored search history in a RecyclerView, marks each entry with a saved-state toggle
 * backed by the bookmark tree, and opens a window of neighbouring entries when a row is tapped. A
 * left swipe hides a row behind an undo button and posts its removal for three seconds later.
 * Pending removals are keyed by URI in pendingWords and pendingRemovals. Undo cancels one, the
 * clear dialog cancels all, and onStop commits the rest. Most adapter methods reload SearchHistory
 * on every call, so adapter positions are history indexes. onCreate picks up a position to open,
 * and onResume opens it once through a posted runnable.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codec2.BookmarkCollection;
import app.device2.DensityUtils;
import ui.theme.ThemeUtils;
import app.ui.DictionaryTree;
import com.fenlerel.ixbeto.viewer.text.SpanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implementing BookmarkSavedListener lets a save made in the bookmark dialog rebind the list so
 * the toggle icons catch up.
 */
public class SavedWordsFragment extends BaseAdFragment implements BookmarkDialogFragment.BookmarkSavedListener {
	/**
	 * One row holds two states: item_layout shows the entry normally, and undo_button takes its
	 * place while the entry's removal is pending.
	 */
	static class WordViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout itemLayout;
		TextView wordText;
		ImageView toggleIcon;
		Button undoButton;

		public WordViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_saved_word, parent, false));
			this.itemLayout = this.itemView.findViewById(R.id.item_layout);
			this.wordText = this.itemView.findViewById(R.id.word_text);
			this.toggleIcon = this.itemView.findViewById(R.id.toggle_icon);
			this.undoButton = this.itemView.findViewById(R.id.undo_button);
		}
	}

	/**
	 * Declared as a raw adapter, so onBindViewHolder casts the holder back to WordViewHolder.
	 */
	private class WordAdapter extends RecyclerView.Adapter {
		/**
		 * Fetched once when the adapter is built and used only to pick each row's toggle state;
		 * toggleSaved fetches the root again on each call.
		 */
		private BookmarkCollection database = DictionaryTree.getRoot(getActivity());
		private Handler handler = new Handler();
		/**
		 * pendingRemovals maps a URI to its delayed runnable so undo can cancel it. pendingWords
		 * holds the URIs whose rows currently show undo.
		 */
		private HashMap<String, Runnable> pendingRemovals = new HashMap<String, Runnable>();
		private List<String> pendingWords = new ArrayList<String>();
		
		/**
		 * Returns true only when a bookmark was added directly. A removal returns false. When any
		 * dictionary is downloaded, a dialog is shown and false is returned, and the icon is
		 * refreshed later through onBookmarkSaved.
		 */
		protected boolean toggleSaved(final String uri, final String title) {
			BookmarkCollection root = DictionaryTree.getRoot(getActivity());
			BookmarkCollection bookmark = root.findByUrl(uri);
			if (bookmark != null) {
				bookmark.remove();
				DictionaryTree.saveTree(getActivity());
			} else {
				if (!DictionaryTree.hasAnyDownloaded(getActivity())) {
					root.add(title, uri);
					DictionaryTree.saveTree(getActivity());
					return true;
				} else {
					BookmarkDialogFragment dialog = BookmarkDialogFragment.newInstance(title, uri);
					dialog.show(getFragmentManager(), null);
				}
			}
			return false;
		}
		
		/**
		 * Dropping every posted callback keeps a delayed removeItem from running after the history
		 * has been cleared.
		 */
		public void cancelPendingRemovals() {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			if (pendingWords != null) {
				pendingWords.clear();
			}
		}
		
		/**
		 * Commits every pending removal at once instead of waiting for the timers; the loop moves
		 * on only because removeItem drops the URI at the resolved index from pendingWords on each
		 * pass.
		 */
		public void flushPendingRemovals() {
			if (pendingWords != null) {
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
				}
				SearchHistory history = SearchHistory.load(getActivity());
				while (pendingWords.size() > 0) {
					int index = history.indexOfUri(pendingWords.get(0));
					removeItem(index);
				}
			}
		}

		/**
		 * The swipe callback uses this to turn off swiping on rows that already show undo.
		 */
		public boolean isPendingRemoval(int position) {
			SearchHistory history = SearchHistory.load(getActivity());
			String uri = history.get(position).getUri();
			return pendingWords.contains(uri);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			final WordViewHolder holder = (WordViewHolder) viewHolder;
			final SearchHistory history = SearchHistory.load(getActivity());
			final String uri = history.get(position).getUri();
			// A pending row hides its content and shows only the undo button.
			if (this.pendingWords.contains(uri)) {
				// In pending state
				holder.itemLayout.setVisibility(View.GONE);
				holder.undoButton.setVisibility(View.VISIBLE);
				holder.undoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Runnable pendingRemovalRunnable = pendingRemovals.get(uri);
						if (pendingRemovalRunnable != null) {
							pendingRemovals.remove(uri);
							handler.removeCallbacks(pendingRemovalRunnable);
						}
						pendingWords.remove(uri);
						// Uses the holder's position at click time, because other removals may
						// have shifted the row since it was bound.
						notifyItemChanged(viewHolder.getAdapterPosition());
					}
				});
			} else {
				// The toggle is selected exactly when the bookmark tree holds this entry's URI.
				BookmarkCollection bookmark = this.database.findByUrl(uri);
				final String title = history.get(position).getDisplayText();
				holder.itemLayout.setVisibility(View.VISIBLE);
				holder.itemLayout.setBackground(ThemeUtils.resolveDrawableAttr(getActivity(), R.attr.listItemSelector));
				SpanUtils.setTextWithSize(holder.wordText, title, SpanUtils.TextSize.Smaller);
				if (bookmark != null) {
					holder.toggleIcon.setSelected(true);
				} else {
					holder.toggleIcon.setSelected(false);
				}
				holder.toggleIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						boolean added = toggleSaved(uri, title);
						// On the dialog path this shows unselected until onBookmarkSaved rebinds
						// the row.
						holder.toggleIcon.setSelected(added);
					}
				});
				// Holders are recycled between pending and normal rows, so the undo button and its
				// listener must be reset here.
				holder.undoButton.setVisibility(View.GONE);
				holder.undoButton.setOnClickListener(null);
				holder.itemLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The index is looked up by URI on click rather than captured at bind
						// time, because removals shift indexes.
						int index = history.indexOfUri(uri);
						openWordAt(index);
					}
				});
			}
		}

		/**
		 * Rereads the stored history on each call, so the count follows whatever was last saved.
		 */
		public int getItemCount() {
			return SearchHistory.load(getActivity()).size();
		}

		/**
		 * Swiping row 4 with URI u adds u to pendingWords, posts a runnable for 3000 ms later, and
		 * rebinds row 4 as an undo row. A second swipe of u is ignored by the contains check.
		 */
		public void scheduleRemoval(int position) {
			SearchHistory history = SearchHistory.load(getActivity());
			final String uri = history.get(position).getUri();
			if (!pendingWords.contains(uri)) {
				pendingWords.add(uri);
				Runnable pendingRemovalRunnable = new Runnable() {
					public void run() {
						// Resolves the index by URI when the timer fires, since other removals
						// within the three seconds may have moved the entry.
						SearchHistory history = SearchHistory.load(getActivity());
						int index = history.indexOfUri(uri);
						removeItem(index);
					}
				};
				handler.postDelayed(pendingRemovalRunnable, 3000);
				pendingRemovals.put(uri, pendingRemovalRunnable);
				notifyItemChanged(position);       
			}
		}

		/**
		 * Position must be a valid history index. The entry is removed, saved, and animated out,
		 * and the empty view is updated when the list becomes empty.
		 */
		public void removeItem(int position) {
			SearchHistory history = SearchHistory.load(getActivity());
			String uri = history.get(position).getUri();
			if (pendingWords.contains(uri)) {
				pendingWords.remove(uri);
			}
			history.remove(position);
			history.save(getActivity());
			notifyItemRemoved(position);
			updateEmptyState();
		}

		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new WordViewHolder(parent);
		}
	}

	public interface OnWordSelectedListener {
		void onWordSelected(ArrayList<String> words, int index, String query);
	}
	
	private ImageView headerImage;
	private RecyclerView recyclerView;
	private WordAdapter adapter;
	private int pendingPosition;
	private TextView emptyView;

	/**
	 * Any change in the history preferences re-evaluates the empty view. It is registered in
	 * onResume and unregistered in onStop.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    	updateEmptyState();
	    }
	};

	/**
	 * Tablets get a grid with 3 columns in landscape and 2 in portrait; phones get a single list.
	 * The cast to LinearLayoutManager holds for both because GridLayoutManager extends it.
	 */
	private void setupRecyclerView() {
		RecyclerView.LayoutManager mLayoutManager = null;
		if (DensityUtils.isTablet(getActivity())) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mLayoutManager = new GridLayoutManager(getActivity(), 3);
			} else {
				mLayoutManager = new GridLayoutManager(getActivity(), 2);
			}
		} else {
			mLayoutManager = new LinearLayoutManager(getActivity());
		}
		recyclerView.setLayoutManager(mLayoutManager);
		adapter = new WordAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), ((LinearLayoutManager)mLayoutManager).getOrientation());
		dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.list_divider));
		recyclerView.addItemDecoration(dividerItemDecoration);
		attachSwipeHelper();
	}
	
	private void updateEmptyState() {
		if (isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true as soon as any history URI passes DictionaryTree.isOpusUrl; onCreate then
	 * clears the whole history.
	 */
	private boolean hasInstalledDictionary() {
		boolean hasInstalled = false;
		SearchHistory history = SearchHistory.load(getActivity());
		if (history != null) {
			for (int index = 0; index < history.size(); ++index) {
				String uri = history.get(index).getUri();
				if (DictionaryTree.isOpusUrl(getActivity(), uri)) {
					hasInstalled = true;
					break;
				}
			}
		}
		return hasInstalled;
	}
	
	private void attachSwipeHelper() {
		// Drag flags are 0 and the swipe flag is LEFT, so rows can only be swiped left, never
		// moved.
		ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

			/**
			 * No drag and drop is required here.
			 */
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// Swiping is disabled while the holder has no adapter position and on rows already
				// pending, so no entry is scheduled twice.
				int position = viewHolder.getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return 0;
				} else {
					WordAdapter adapter = (WordAdapter) recyclerView.getAdapter();
					if (adapter.isPendingRemoval(position)) {
						return 0;
					} else {
						return super.getSwipeDirs(recyclerView, viewHolder);
					}
				}
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
					float dX, float dY, int actionState, boolean isCurrentlyActive) {
				int position = viewHolder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					View itemView = viewHolder.itemView;
					// The row is dimmed to half opacity while dragged left and reset to full
					// otherwise, because the holder is reused for other rows.
					if (dX < 0) {
						itemView.setAlpha(0.5f);
					} else {
						itemView.setAlpha(1.0f);
					}
					super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
				}
			}

			/**
			 * When an item is swiped, schedule it for removal.
			 */
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				// The adapter is read from the outer fragment's recyclerView field, not from a
				// callback parameter.
				int position = viewHolder.getAdapterPosition();
				WordAdapter adapter = (WordAdapter) recyclerView.getAdapter();
				adapter.scheduleRemoval(position);
			}
		};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	/**
	 * Requires the host activity to be MainActivity. headerImage is the activity's left icon,
	 * taken in onCreateView, so it must run after that.
	 */
	protected void configureToolbar() {
		((MainActivity)getActivity()).hideSearchPanel();
		((MainActivity)getActivity()).setDrawerIndicator(true);
		((MainActivity)getActivity()).getContentContainer().setVisibility(View.GONE);
		((MainActivity)getActivity()).setLayoutRightMargin((int) DensityUtils.dpToPx(24));
		((MainActivity)getActivity()).setHeaderVisible(true);
		((MainActivity)getActivity()).setTitle(getString(R.string.favorites));
		headerImage.setVisibility(View.VISIBLE);
		headerImage.setImageResource(R.drawable.ic_heart);
		((MainActivity)getActivity()).getLeftIcon().setVisibility(View.VISIBLE);
		((MainActivity)getActivity()).getSearchView().setVisibility(View.GONE);
		((MainActivity)getActivity()).getHeaderView().setVisibility(View.VISIBLE);
	}

	/**
	 * OK clears the stored history and then cancels pending removals, so no delayed runnable looks
	 * up an index in the emptied history.
	 */
	void showClearConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DictViewerPanel_clear_history);
        builder.setMessage(R.string.SearchHistory_confirm_clear);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            clearHistory();
                            if (adapter != null) {
                            	adapter.cancelPendingRemovals();
                            }
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}

	@Override
	public void onBookmarkSaved() {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * pendingPosition of -1 means nothing to open. Arguments are read only on first creation;
	 * after that the saved state is used.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pendingPosition = -1;
		if (savedInstanceState == null) {
			if (getArguments() != null && getArguments().containsKey("position")) {
				pendingPosition = getArguments().getInt("position");
			}
		} else {
			if (savedInstanceState.containsKey("position")) {
				pendingPosition = savedInstanceState.getInt("position");
			}
		}
		if (hasInstalledDictionary()) {
			clearHistory();
		}
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.saved_words, menu);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_saved_words, container, false);
		headerImage = ((MainActivity)getActivity()).getLeftIcon();
		recyclerView = view.findViewById(R.id.recycler_view);
		emptyView = view.findViewById(R.id.empty_view);
		setupRecyclerView();
		((MainActivity)getActivity()).clearToolbarMenu();
		// Called after the activity's toolbar menu is cleared, so this fragment's saved_words menu
		// is inflated in its place.
		setHasOptionsMenu(true);
		return view;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.clear_history) {
			showClearConfirmDialog();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The clear item is disabled when the history is empty.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		SearchHistory history = SearchHistory.load(getActivity());
		final MenuItem item = menu.findItem(R.id.clear_history);
		if (item != null) {
			item.setEnabled(history.size() > 0);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The list_container view is shown on tablets and hidden on phones.
	 */
	public void onResume() {
		super.onResume();
		if (DensityUtils.isTablet(getActivity())) {
			View listContainer = getActivity().findViewById(R.id.list_container);
			if (listContainer != null) {
				listContainer.setVisibility(View.VISIBLE);
			}
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).showSearchView();
			}
		} else {
			View listContainer = getActivity().findViewById(R.id.list_container);
			if (listContainer != null) {
				listContainer.setVisibility(View.GONE);
			}
		}
		configureToolbar();
		IxbeToApp.getHistoryPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this.prefListener);
		updateEmptyState();
		if (pendingPosition != -1) {
			// pendingPosition is reset before posting so a later resume does not open the same
			// word again. Posting runs openWordAt after onResume returns.
			final int pending = pendingPosition;
			pendingPosition = -1;
			new Handler().post(new Runnable() {
				public void run() {
					openWordAt(pending);
				}
			});
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		// Once onResume has used the position this saves -1, so the word is not reopened after
		// recreation.
		outState.putInt("position", pendingPosition);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Removals still waiting for undo are committed here, so leaving the screen keeps them.
	 */
	public void onStop() {
		IxbeToApp.getHistoryPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this.prefListener);
		headerImage.setVisibility(View.GONE);
		if (adapter != null) {
			adapter.flushPendingRemovals();
		}
		super.onStop();
	}

	void clearHistory() {
		SearchHistory history = SearchHistory.load(getActivity());
		history.clear();
		history.save(getActivity());
	}

	public boolean isEmpty() {
		SearchHistory history = SearchHistory.load(getActivity());
		return history.size() == 0;
	}

	/**
	 * Sends up to 71 URIs centred on index, plus the selected offset within them. With index 50
	 * and size 60: end is min(59, 85) = 59, start is 15, pos is 35, and entries 15..59 are sent.
	 * With index 10, start becomes 0 and pos stays 10.
	 */
	protected void openWordAt(int index) {
		IxbeToApp.FragmentCallback callback = (IxbeToApp.FragmentCallback) this.getActivity();
		SearchHistory history = SearchHistory.load(getActivity());
		history.setCurrentIndex(index);

		ArrayList<String> words = new ArrayList<String>();
		int end = Math.min(history.size() - 1, index + 35);
		int start = index - 35;

		int pos = index;
		if (start > 0) {
			pos -= start;
		} else {
			start = 0;
		}
		for (int i = start; i <= end; i++) {
			SearchHistory.Entry e = history.get(i);
			words.add(e.getUri());
		}
		// The selection is delivered only when the activity implements OnWordSelectedListener,
		// along with the query of the entry at index.
		if (getActivity() instanceof OnWordSelectedListener) {
			((OnWordSelectedListener) getActivity()).onWordSelected(words, pos, history.get(index).query);
		}
	}
}
