package wireless.dictionary.cache;

import app.records.SeekableSource;

/**
 * Receives the result of a background load; a null throwable means success.
 */
public interface LoadListener {
	/** Called when asynchronous download is done or failed. */
	void onLoadFinished(SeekableSource dict, Throwable e);
}
