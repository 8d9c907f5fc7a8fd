/*
 * Reads the record index of a local binary file and serves byte ranges of its records. The
 * constructor reads and discards header fields totalling 72 bytes, then follows a chain of index
 * blocks, collecting each record's start offset. A record's length is the distance to the next
 * record's offset, or to the end of the file for the last record. Each read or length query opens
 * a new stream on the file.
 */
package dictionary;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IndexedRecordFile {
	
	byte buffer[] = new byte[0x20];
	List<IndexEntry> records = new ArrayList<IndexEntry>(100);
	File file;
	
	class IndexEntry {
		private long offset;
		
		/**
		 * recordSize is accepted but not kept; lengths are derived from offsets instead.
		 */
		IndexEntry(int recordSize, long fileOffset ) {
			this.offset = fileOffset;
		}
		
		long getOffset() {
			return offset;
		}	
	}

	public IndexedRecordFile(java.io.File file) throws IOException {
		this.file = file;
		
		InputStream stream = openStream();
		readIndex(stream);
	}

	/**
	 * Big-endian 32-bit read built in an int, so a value with the top bit set comes back negative.
	 * Bytes 00 00 01 02 give 258.
	 */
	static long readInt32(InputStream stream) throws IOException {
		int result = 0;

		for (int loop = 0; loop < 4; ++loop) {
			result = result << 8;
			int chunk = stream.read();
			if (chunk < 0) {
				throw new EOFException();
			}
			result = result | chunk;
		}

		return result;
	}

	/**
	 * Big-endian 16-bit read, 0..65535.
	 */
	static int readInt16(InputStream stream) throws IOException {
		int highByte = stream.read();
		if (highByte < 0) throw new EOFException();
		int lowByte = stream.read();
		if (lowByte < 0) throw new EOFException();
		return (highByte << 8) | lowByte;
	}

	InputStream openStream() throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	protected void readIndex(InputStream stream) throws IOException {
		// The mark keeps every byte read, so reset can return to the file start before each
		// following block.
		stream.mark(Integer.MAX_VALUE);
		// file header fields, not used here
		stream.read(buffer);
		readInt16(stream);
		readInt16(stream);
		readInt32(stream);
		readInt32(stream);
		readInt32(stream);
		readInt32(stream);
		readInt32(stream);
		readInt32(stream);
		readInt32(stream);
		readInt32(stream);
		readInt32(stream);

		// Each block holds a next-block offset (0 ends the chain), a record count, then, per
		// record, a 32-bit offset, a 16-bit size and two skipped bytes.
		for ( ; ; ) {
			long nextIndexOffset = readInt32(stream);

			int nRecords = readInt16(stream);

			for (int i = 0; i < nRecords; ++i)
			{
				long recordOffset = readInt32(stream);
				int recordSize = readInt16(stream);
				stream.skip(2);

				records.add(new IndexEntry(recordSize, recordOffset));
			}

			if (nextIndexOffset == 0)
				break;
			
			// Goes back to the start of the file, so nextIndexOffset is absolute.
			stream.reset();
			stream.skip(nextIndexOffset);
		}
	}

	int readRecord(int recordIndex, int fileOffset, byte[] output) throws IOException {
		long position = records.get(recordIndex).getOffset();
		
		InputStream stream = openStream();
		
		stream.skip(position + fileOffset);
		
		int readLen = output.length;
		int recordSize = getRecordLength(recordIndex);
		// Clamps the read to the record's end: length 100, fileOffset 90 and a 32-byte output read
		// 10 bytes. An offset past the end reads nothing and returns 0.
		if (fileOffset + readLen > recordSize)
			readLen = recordSize - fileOffset;
		
		int totalReadLen = 0;
		while (readLen > totalReadLen) {
			int read = stream.read(output, totalReadLen, readLen - totalReadLen);
			if (read < 0)
				break;
			totalReadLen += read;
		}
		
		stream.close();
		
		return totalReadLen;
	}

	int getRecordLength(int recordIndex) throws IOException {
		if (recordIndex >= records.size())
			throw new IllegalArgumentException();
		
		InputStream stream = openStream();
		// available on a freshly opened stream is taken as the file size, which ends the last
		// record.
		long endOfData = stream.available();
		IndexEntry entry = records.get(recordIndex);
		long nextOffset = 
			recordIndex + 1 < records.size() 
				? records.get(recordIndex + 1).getOffset() 
				: endOfData;
		stream.close();
		
		return (int)(nextOffset - entry.getOffset());
	}
}
