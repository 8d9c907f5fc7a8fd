package dictionary;

import java.io.IOException;

/**
 * Handles the raw data stored in the cache. Can write/read records in any order, can tell
 * the total number of records, and can tell if a record has not be stored yet. It doesn't
 * parse or transform the data in anyway.
 */
public interface RecordStore {
	/**
	 * Callers should check hasRecord first; implementations differ on what a missing record
	 * yields.
	 */
	int getRecordSize(int i) throws IOException;
	int readRecord(int recordIndex, int offset, byte[] buffer) throws IOException;
	int countRecords();
	
	boolean hasRecord(int index);
	void writeRecord(int recordIndex, byte[] data) throws IOException;
	/**
	 * The count the full set is expected to reach, as opposed to countRecords, which counts
	 * records held now.
	 */
	void setRecordCount(int recCount) throws IOException;
	void reset();

	String getTimestamp();
	int getRecordCount();
	void setTimestamp(String timestamp) throws IOException;
}
