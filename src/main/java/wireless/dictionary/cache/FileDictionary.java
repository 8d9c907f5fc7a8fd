/*
 * Serves dictionary records straight from a local indexed file, passing size and read requests to
 * the IndexedRecordFile built in the constructor. Every record counts as present and the source as
 * complete, so nothing needs loading. A loadRecord call reaches startDownload, which throws a
 * RuntimeException.
 */
package wireless.dictionary.cache;

import app.records.SeekableSource;
import app.records.StreamException;
import app.uri.UriSyntaxException;

import java.io.File;
import java.io.IOException;

/** Dictionary database read from a local indexed record file. */
public class FileDictionary implements SeekableSource {

	IndexedRecordFile reader;

	/**
	 * The whole index is parsed here, so an unreadable or truncated file fails at construction
	 * with an IOException.
	 */
	public FileDictionary(File file) throws IOException {
		reader = new IndexedRecordFile(file);
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public void loadRecord(int index) throws UriSyntaxException, StreamException, IOException {
		startDownload(index, null);
	}

	@Override
	public boolean hasRecord(int index) {
		return true;
	}

	@Override
	public int getRecordSize(int index) throws UriSyntaxException, IOException {
		return reader.getEntryLength(index);
	}

	@Override
	public int readRecord(int index, int pos, byte[] buffer) throws UriSyntaxException, IOException {
		return reader.readRecordBytes(index, pos, buffer);
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public void close() throws IOException {
		// Nothing to do.
	}

	public void startDownload(int index, Runnable callback)
			throws UriSyntaxException, StreamException, IOException {
		// This is FileDictionary. Doesn't load anything from network.
		throw new RuntimeException("OPS");
	}

}
