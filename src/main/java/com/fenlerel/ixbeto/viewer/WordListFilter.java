/*
 * Searches a WordSource incrementally on the creating thread's Handler. search posts a FilterTask
 * after a 500 ms pause. Each run scans up to 100 entries, records matching positions in matches
 * and notifies the listener. While a task exists the list shows only matches, mapped back through
 * translateIndex; with no task it shows everything. setFilter and setMode discard any search
 * without notifying the listener.
 */
package com.fenlerel.ixbeto.viewer;

import android.os.Handler;

import app.codec2.Section;
import app.codec2.StringMatcher;
import com.fenlerel.ixbeto.viewer.text.HtmlSpanUtils;

import java.util.Vector;

public class WordListFilter {
	public interface WordSource {
		public String headwordAt(int i);
		public int size();
		default String getText(int i) {
			return getTextAt(i, true);
		}
		String getTextAt(int i, boolean filter);
		Section getDictionary();
		String getLanguage();
	}

	public interface FilterListener {
		public void onSearchFinished();
		public void onCleared();
		public void onCancelled();
		public void onUpdate();
	}

	public static final int SEARCH_MODE_PHRASE = 1;
	public static final int SEARCH_MODE_FUZZY = 2;
	public static final int SEARCH_MODE_WILDCARD = 3;

	Vector<Integer> matches = new Vector<Integer>();
	FilterTask task;
	/**
	 * Bound to the Looper of the thread that creates the filter, and every task step runs there.
	 */
	Handler handler = new Handler();
	FilterListener listener;
	WordSource source;
	int mode;
	/**
	 * When set, only entries whose headword equals it exactly are tested.
	 */
	String filter = null;

	public WordListFilter(WordSource source, FilterListener listener, int mode) {
		this.source = source;
		this.listener = listener;
		this.mode = mode;
	}

	public void clear() {
		if (task != null) {
			handler.removeCallbacks(task);
			matches.removeAllElements();
			task = null;
			listener.onUpdate();
			listener.onCleared();
		}
	}

	class FilterTask implements Runnable {
		int position = 0;
		String query;
		public FilterTask(String query) {
			this.query = query;
		}
		boolean isFinished() {
			return position >= source.size();
		}
		void markFinished() {
			position = source.size();
		}
		public void run() {
			if (isFinished()) {
				return;
			}
			// scan at most 100 entries per step
			int endPos = position + 100;

			while (position < endPos) {
				String text = HtmlSpanUtils.toPlainText(source.getText(position));
				// Null text ends the step without advancing or reposting, so the task stays
				// unfinished.
				if (text == null) {
					return;
				}
				boolean match = false;

				if ((filter == null) || filter.equals(source.headwordAt(position))) {
					switch (mode) {
					case SEARCH_MODE_PHRASE:
						match = StringMatcher.matchesPhrase(text, query);
						break;
					case SEARCH_MODE_FUZZY:
						match = StringMatcher.matchesFuzzy(text, query, source.getDictionary(), source.getLanguage());
						break;
					case SEARCH_MODE_WILDCARD:
						match = StringMatcher.wildcardMatches(text, query);
						break;
					default:
						throw new RuntimeException("Invalid fiter Mode");
					}
				}

				// A match ends this step without reposting. The listener refreshes, and scanning
				// continues only through resumeSearch or resumeSearchAfter.
				if (match) {
					matches.add(position);
					position++;
					listener.onUpdate();
					return;
				} else {
					// For 250 entries with no matches, steps scan 0-99 and 100-199, each reposting
					// after 10 ms, and the third reaches 250 and calls onSearchFinished.
					position++;
					if (isFinished()) {
						listener.onSearchFinished();
						return;
					}
				}
			}

			// Reached only after 100 non-matching entries in a row.
			handler.postDelayed(this, 10);
		}
	}

	public int translateIndex(int i) {
		if (task != null) {
			// Maps a displayed row to a source position; with no task the mapping is the identity.
			return matches.get(i);
		} else {
			return i;
		}
	}

	public void search(String query) {
		query = query.trim();

		if (task != null) {
			handler.removeCallbacks(task);
			task = null;
		}
		// An empty query with no headword filter, or a bare * in wildcard mode, means show
		// everything. No task is created, so getMatchCount returns -1.
		if ((filter == null && query.length() == 0) || (mode == SEARCH_MODE_WILDCARD && query.equals("*"))) {
			listener.onUpdate();
			listener.onSearchFinished();
			return;
		}

		matches.removeAllElements();
		listener.onUpdate();
		task = new FilterTask(query);
		handler.postDelayed(task, 500);
	}

	public String getFilter() {
		return filter;
	}

	public int getMatchCount() {
		if (task != null) {
			return matches.size();
		} else {
			// -1 means unfiltered, unlike 0, which means the search has found nothing so far.
			return -1;
		}
	}

	public String getQuery() {
		return (task != null) ? task.query : null;
	}

	public int getMode() {
		return mode;
	}

	public boolean isSearching() {
		return task != null && !task.isFinished();
	}

	public boolean resumeSearch() {
		return resumeSearchAfter(0);
	}

	public boolean resumeSearchAfter(int delay) {
		if (task != null && !task.isFinished()) {
			handler.removeCallbacks(task);
			handler.postDelayed(task, delay);
			return true;
		} else {
			return false;
		}
	}

	public void setFilter(String filter) {
		this.filter = filter;
		matches.clear();
		if (task != null)
			handler.removeCallbacks(task);
		task = null;
	}

	public void setMode(int mode) {
		if (this.mode == mode) {
			return;
		}
		this.mode = mode;
		matches.clear();
		if (task != null)
			handler.removeCallbacks(task);
		task = null;
	}

	public void cancel() {
		if (task != null) {
			handler.removeCallbacks(task);
			// The task and its matches are kept, so results stay visible, but isSearching and
			// resumeSearch now report false.
			task.markFinished();
			listener.onCancelled();
		}
	}
}
