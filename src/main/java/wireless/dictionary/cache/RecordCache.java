package wireless.dictionary.cache;

import java.io.IOException;

/** Cache for dictionary records. Different implementations may store data in memory or in files. */
public interface RecordCache {

	/** How much data is stored in the record? */
	int getRecordSize(int index) throws IOException;
	/** Read data from the record. */
	int readRecord(int index, int offset, byte[] buffer) throws IOException;
	/** Write the data of the record. */
	void writeRecord(int index, byte[] buffer) throws IOException;

	/**
	 * Stores the source timestamp; implementations that persist a header write it out at once.
	 */
	void setTimestamp(String timestamp) throws IOException;
	
	/** Is this record present? */
	boolean hasRecord(int index);
	/** How many records are stored in the cache? */
	int getStoredRecordCount();

	/** Number of records in given source. */
	void setRecordCount(int count) throws IOException;

	/** Timestamp of existing records. */
	String getTimestamp();
	/** Number of records in given source. */
	int getRecordCount();
	
	/**
	 * Drops the stored records so the cache can be refilled from a changed source.
	 */
	void reset();
}
