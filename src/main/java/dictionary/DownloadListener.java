/*
 * Notified when a download ends, with the source and either a failure or null.
 */
package dictionary;

import app.codec2.SeekableSource;

public interface DownloadListener {
	void onFinished(SeekableSource source, Throwable t);
}
