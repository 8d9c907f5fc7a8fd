/*
 * Exposes an indexed local file as a source whose block positions are record indexes, passing size
 * and read requests to IndexedRecordFile.
 */
package dictionary;

import java.io.File;
import java.io.IOException;

import app.errors.ParseException2;
import app.codec2.ResourceException;
import app.codec2.SeekableSource;

public class ReadOnlyCache implements SeekableSource {

	IndexedRecordFile reader;
	
	public ReadOnlyCache(File file) throws IOException {
		reader = new IndexedRecordFile(file);
	}
	
	/**
	 * Reports false, as no download thread runs for a local file.
	 */
	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public void seek(int position) throws ParseException2, ResourceException, IOException {
		readAsync(position, null);
	}

	@Override
	public int getBlockSize(int position) throws ParseException2, IOException {
		return reader.getRecordLength(position);
	}

	@Override
	public int readBlock(int position, int offset, byte[] b) throws ParseException2, IOException {
		return reader.readRecord(position, offset, b);
	}

	/**
	 * Every record is already in the file, so any block is reported present, and isEnd reports the
	 * source as complete.
	 */
	@Override
	public boolean hasBlock(int position) {
		return true;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public boolean isEnd() {
		return true;
	}

	@Override
	public void readAsync(int position, Runnable callback) throws ParseException2, ResourceException, IOException {
		throw new RuntimeException("OPS");
	}
	
	
}
