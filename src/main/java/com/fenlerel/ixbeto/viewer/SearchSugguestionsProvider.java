/*
 * Answers search-suggestion queries by building a MatrixCursor from dictionary lookups. query
 * checks the URI and takes the search text from its last path segment. querySuggestions makes a
 * SuggestionQuery, whose run submits a SuggestionTask for the dictionary at its index. Each task,
 * once its index is loaded, moves the query on to the next dictionary and submits another task.
 * This goes on until currentBaseUrl returns null and the waiting thread is notified. Rows arrive
 * through addSuggestionsFrom and onNode, and both go through addSuggestion, which drops repeats.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.codec.ArticleLayout;
import app.dict.DictRequest;
import app.dictionary.config.ContextListener;
import app.dictionary.config.SearchManager;

/**
 * Suggestion provider: each query is chained across every dictionary in turn on the main looper,
 * and a calling thread other than the main one blocks until the chain runs out of dictionaries.
 */
public class SearchSugguestionsProvider extends ContentProvider {
	/**
	 * The authority is the package name (see attachInfo); each path matches bare or with one
	 * trailing segment, which carries the query text.
	 */
	private static UriMatcher buildUriMatcher(String name) {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(name, "search_suggest_query",
				SEARCH_SUGGEST);
		matcher.addURI(name, "search_suggest_query" + "/*",
				SEARCH_SUGGEST);
		matcher.addURI(name, "search_suggest_shortcut",
				SEARCH_SHORTCUT);
		matcher.addURI(name, "search_suggest_shortcut" + "/*",
				SEARCH_SHORTCUT);
		return matcher;
	}

	static class SuggestionTask extends ContextListener {
		private Context context;
		SuggestionQuery query;

		SuggestionTask(SuggestionQuery query, Context context) {
			super(query.getFullUrl());
			this.query = query;
			this.context = context;
		}

		@Override   
		protected Context getListenerContext() {
			return context;
		}

		@Override
		public void addSuggestionsFrom(int index) {
			int maxSuggestions = 5;

			// 1. Stop when the index is empty
			// 2. Stop when a word isn't a perfect match to the query
			// 3. Stop when the maximum number of matches is achieved

			int limit = maxSuggestions;
			int added = 0; // Track successful adds
			// Only rows actually added count toward the five, so a duplicate rejected by
			// addSuggestion lets the scan go one word further. Example: index 40, query "ca",
			// words "cab", "cat", "dog" at 40 to 42 add rows for 40 and 41, then stop at 42.
			for (; index < SearchManager.getSearchManager(getListenerContext())
					.getWordCount() && added < limit; index++) {
				String match = SearchManager.getSearchManager(getListenerContext())
						.getWordAt(index);
				if (match == null)
					return; // No word at this index
				// Lowercased to match the lowercased query kept by SuggestionQuery.
				match = match.toLowerCase();
				if (!match.startsWith(query.getQuery()))
					return; // Not a match
				// The link is the dictionary key plus the word's position in the index.
				String url = query.currentBaseUrl() + "?idx="
						+ Integer.toString(index);
				if (query.addSuggestion(match, url))
					++added;
			}
		}

		@Override
		public void onIndexLoaded() {
			super.onIndexLoaded();
			// Advancing here is what chains the dictionaries: the next task's constructor builds
			// its URL from the new index. When none remain, the thread blocked in querySuggestions
			// is woken.
			query.advanceIndex();
			if (query.currentBaseUrl() == null) {
				synchronized (query) {
					query.notify(); // Wake the waiting query
				}
			} else {
				SuggestionTask task = new SuggestionTask(query, context);
				SearchManager.getSearchManager(context).submitListener(task);
			}
		}

		

		@Override
		public void onNode(String source, ArticleLayout content,
				String base) {
			// Walks the node list through getNext and turns each kind 7 node into a row: argument
			// 1 appended to the dictionary key forms the link, and nodeToText gives its label.
			for (ArticleLayout cp = content; cp != null; cp = cp.getNext())
				if (cp.getKind() == 7) {
					String instruction = cp.getArg(1);
					String url = query.currentBaseUrl() + instruction;
					String link = nodeToText(cp);
					query.addSuggestion(link, url);
				}
		}

		@Override
		public void handleError(Throwable error) {
			// Errors are ignored
		}
	}

	/**
	 * Builds the label for a link node by joining text from start up to stop. stop is the link of
	 * the nearest ancestor that has one, or the end of the list if none has. Kind 1 adds its text
	 * and kind 13 adds "?". Kinds 10 and 11 only set a pending space, which is written before the
	 * next piece of text. Example: 1 "big", 10, 10, 1 "cat" gives "big cat", and a trailing 10
	 * adds nothing.
	 */
	static String nodeToText(ArticleLayout start) {
		// Find the stop node
		ArticleLayout stop;
		for (stop = start.getParent(); stop != null; stop = stop.getParent()) // Cycle
																				// through
																				// ancestors
			if (stop.getLink() != null) { 
				// If exists, stop is the link
				stop = stop.getLink();
				break;
			}

		// Keep track of whether to add a space before an append
		boolean addSpace = false;
		String link = "";
		for (ArticleLayout cp = start; cp != stop; cp = cp.getNext())
			switch (cp.getKind()) {
			case 1:
				if (addSpace)
					link += " ";
				link += cp.toString();
				addSpace = false;
				break;
			case 13:
				if (addSpace)
					link += " ";
				link += "?";
				addSpace = false;
				break;
			case 10:
			case 11:
				addSpace = true;
			}
		return link;
	}

	class SuggestionQuery implements Runnable {
		/**
		 * lowerQuery is used for prefix checks; encodedQuery holds the original-case text as a
		 * DictRequest string, appended to each dictionary key.
		 */
		String lowerQuery;
		MatrixCursor cursor = new MatrixCursor(PROJECTION);
		String encodedQuery;
		/**
		 * Position in the dictionary array; advanceIndex moves it once per finished dictionary.
		 */
		int index = 0;

		public SuggestionQuery(String query) {
			this.lowerQuery = query.toLowerCase();
			DictRequest request = new DictRequest();
			request.setLocateMethod((byte) 0);
			request.setText(query);
			encodedQuery = request.toString();
		}

		/**
		 * Scans every row and rejects the pair only when the label matches and the stored language
		 * equals the current one, so the same word can appear once per language. On an empty
		 * cursor moveToFirst is false and the scan is skipped. Row ids are the row count at
		 * insertion, giving 0, 1, 2 and so on. Returns whether a row was added.
		 */
		boolean addSuggestion(String name, String link) {
			// Check for duplicates
			int matchWord, matchLanguage;
			SearchManager sm = SearchManager
					.getSearchManager(getContext());
			if (cursor.moveToFirst()) {
				matchWord = cursor
						.getColumnIndex("suggest_text_1");
				matchLanguage = cursor
						.getColumnIndex("suggest_text_2");
				do {
					if (cursor.getString(matchWord).equals(name)) {
						String dl = cursor.getString(matchLanguage);
						if (dl.equals(sm.getCurrentLanguage()))
							return false;
					}
				} while (cursor.moveToNext());
			}
			cursor.addRow(new String[] { Long.toString(cursor.getCount()),
					name, sm.getCurrentLanguage(), link });
			return true;
		}

		Cursor getCursor() {
			return cursor;
		}

		/**
		 * Key of the dictionary at index, or null when there are no dictionaries or index has
		 * passed the last one; null is the chain's end signal.
		 */
		public String currentBaseUrl() {
			DictionaryInfo[] dictionaries = SearchManager.getSearchManager(getContext()).getDictionaries();
			if (dictionaries == null)
				return null;
			if (index >= dictionaries.length)
				return null;
			return dictionaries[index].getKey();
		}

		/**
		 * Callers in this file check currentBaseUrl for null before building a task.
		 */
		public String getFullUrl() {
			return currentBaseUrl() + '?' + encodedQuery;
		}

		public String getQuery() {
			return lowerQuery;
		}

		void advanceIndex() {
			++index;
		}
		@Override
		public void run() {
			// With no dictionary left to query, the waiting thread is released at once instead of
			// submitting a task.
			if (currentBaseUrl() == null) {
				synchronized (this) {
					notify(); // Wake the waiting query
				}
			} else {
				Context context = getContext();
				SuggestionTask task = new SuggestionTask(this, context);
				SearchManager.getSearchManager(getContext()).submitListener(task);
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The provider is read-only: delete, insert and update all throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Standard suggestion MIME types: a directory for queries, a single item for shortcuts.
		switch (uriMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			return "vnd.android.cursor.dir/vnd.android.search.suggest";
		case SEARCH_SHORTCUT:
			return "vnd.android.cursor.item/vnd.android.search.suggest";
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Use the UriMatcher to see what kind of query we have
		if (!TextUtils.isEmpty(selection))
			throw new IllegalArgumentException("selection not allowed for "
					+ uri);
		if (selectionArgs != null && selectionArgs.length != 0)
			throw new IllegalArgumentException("selectionArgs not allowed for "
					+ uri);
		if (!TextUtils.isEmpty(sortOrder))
			throw new IllegalArgumentException("sortOrder not allowed for "
					+ uri);
		switch (uriMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			String query = null;
			// Example: .../search_suggest_query/cat has the segments search_suggest_query and cat,
			// so the query is "cat"; with no second segment it stays null and querySuggestions
			// returns null.
			if (uri.getPathSegments().size() > 1)
				query = uri.getLastPathSegment();
			return querySuggestions(query, projection);
		case SEARCH_SHORTCUT:
			query = null;
			if (uri.getPathSegments().size() > 1)
				query = uri.getLastPathSegment();
			return queryShortcut(query, projection);

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	private Cursor querySuggestions(String query, String[] projection) {
		if (query == null) {
			Log.w("IxbeTo", "DONE [query==null]");
			return null;
		}
		SuggestionQuery suggestionQuery = new SuggestionQuery(query);

		// The lookups run on the main looper: called there, the chain is only started and the rows
		// come as the dictionaries answer.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			suggestionQuery.run();
			return suggestionQuery.getCursor();
		}
		// The lock is taken before posting, so the main thread's notify, made inside synchronized
		// on the same object, cannot run until wait has released it; the wake-up is not missed.
		// The thread then blocks until every dictionary has been handled.
		synchronized (suggestionQuery) {
			try {
				Handler handler = new Handler(getContext().getMainLooper());
				handler.post(suggestionQuery);
				suggestionQuery.wait();
				return suggestionQuery.getCursor();
			} catch (InterruptedException e) {
				Log.w("IxbeTo", "query='" + query + "' DONE [interupted]");
				return null;
			}
		}
	}

	private Cursor queryShortcut(String query, String[] projection) {

		// Shortcut refresh requests always get null.
		return null;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Built before super.attachInfo, which calls onCreate, so the matcher is ready before any
		// query arrives.
		uriMatcher = buildUriMatcher(context.getPackageName());
		super.attachInfo(context, info);
	}

	private UriMatcher uriMatcher;

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	private static final int SEARCH_SUGGEST = 0;

	private static final int SEARCH_SHORTCUT = 1;

	/**
	 * Standard search-suggestion column names; addSuggestion fills each row in this order.
	 */
	private final static String[] PROJECTION = { "_id",
			"suggest_text_1",
			"suggest_text_2",
			"suggest_intent_data"};
}
