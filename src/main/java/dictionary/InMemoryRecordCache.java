/*
 * Holds a single record in a fixed 65535-byte buffer. Writing any record replaces the one held,
 * and the record count is always reported as one.
 */
package dictionary;

import java.io.EOFException;
import java.io.IOException;

public class InMemoryRecordCache implements RecordStore {

	byte data[] = new byte[65535];
	int size = 0;
	int recordIndex = -1;
	String timestamp = null;
	
	@Override
	public synchronized boolean hasRecord(int recordIndex) {
		return recordIndex == this.recordIndex;
	}

	@Override
	public synchronized int getRecordSize(int index) throws IOException {
		return size;
	}

	@Override
	public synchronized int readRecord(int recordIndex, int offset, byte[] output) throws IOException {
		// Throws EOFException for any other index, or for an offset at or past the end. Otherwise
		// it copies up to output.length bytes: with size 100 and offset 40, a 32-byte output gets
		// 32 and a 100-byte output gets 60.
		if (this.recordIndex != recordIndex)
			throw new EOFException();
		if (offset >= size)
			throw new EOFException();
		int readLen = size - offset;
		if (readLen > output.length)
			readLen = output.length;
		System.arraycopy(data, offset, output, 0, readLen);
		return readLen;
	}

	@Override
	public synchronized void writeRecord(int recordIndex, byte[] data) throws IOException {
		// Data longer than the buffer makes arraycopy throw before any field changes.
		System.arraycopy(data, 0, this.data, 0, data.length);
		this.recordIndex = recordIndex;
		size = data.length;
	}

	@Override
	public int countRecords() {
		return 1;
	}

	@Override
	public void setRecordCount(int count) throws IOException {
	}

	@Override
	public String getTimestamp() {
		return timestamp;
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
	public void reset() {
		timestamp = null;
		size = 0;
		recordIndex = -1;
	}
	
}
