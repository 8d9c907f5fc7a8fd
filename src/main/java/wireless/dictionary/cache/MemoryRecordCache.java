/*
 * Holds only the most recently written record, in a byte array that grows to fit but never
 * shrinks. Reads and hasRecord succeed only for that record's index.
 */
package wireless.dictionary.cache;

import java.io.EOFException;
import java.io.IOException;

/** By default, we need no file caching. Data is only stored in the memory. */
public class MemoryRecordCache implements RecordCache {

	byte[] data;
	int size;
	int cachedRecord;
	String timestamp;

	public MemoryRecordCache() {
		data = new byte[65535];
		size = 0;
		cachedRecord = -1;
		timestamp = null;
	}

	@Override
	public synchronized int getRecordSize(int index) throws IOException {
		// Returns the stored record's size whatever index is asked for.
		return size;
	}

	@Override
	public synchronized int readRecord(int index, int offset, byte[] buffer)
			throws IOException {
		if (cachedRecord != index) throw new EOFException();
		if (offset >= size) throw new EOFException();

		// Example: with size 100, offset 40 and a 32-byte buffer, 32 bytes are copied; offset 90
		// would copy 10.
		int rc = size - offset;
		if (rc > buffer.length) rc = buffer.length;

		System.arraycopy(data, offset, buffer, 0, rc);
		return rc;
	}

	@Override
	public synchronized void writeRecord(int index, byte[] buffer)
			throws IOException {
		if (buffer.length > data.length) {
			data = new byte[buffer.length];
		}
		System.arraycopy(buffer, 0, data, 0, buffer.length);
		cachedRecord = index;
		size = buffer.length;
	}

	@Override
	public synchronized boolean hasRecord(int index) {
		return (index == cachedRecord);
	}

	@Override
	public int getStoredRecordCount() {
		// Both counts are fixed at 1, so the stored and expected counts always match, and a
		// WirelessDictionary using this cache never asks the server for the record count.
		return 1;
	}

	@Override
	public void setRecordCount(int count) throws IOException {
	}

	@Override
	public int getRecordCount() {
		return 1;
	}

	@Override
	public void setTimestamp(String timestamp) throws IOException {
		this.timestamp = timestamp;
	}

	@Override
	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public void reset() {
		size = 0;
		cachedRecord = -1;
		timestamp = null;
	}
}
