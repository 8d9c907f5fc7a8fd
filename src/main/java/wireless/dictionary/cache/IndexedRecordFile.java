/*
 * Parses the index of a binary record file into a list of entry offsets and serves byte ranges of
 * each record. The index follows a fixed header and is a chain of blocks, each giving the absolute
 * offset of the next block (0 ends the chain) and then its entries. A record's length is the gap
 * to the next entry's offset, or to the end of the file for the last entry. Every read opens a
 * fresh stream.
 */
package wireless.dictionary.cache;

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

	File file;

	class Entry {
		private long offset;
		Entry(int size, long offset) {
			this.offset = offset;
		}
		
		long getOffset() {
			return offset;
		}
	}
	
	List<Entry> entries;

	/** Initializes the index file. */
	public IndexedRecordFile(File file) throws IOException {
		entries = new ArrayList<Entry>(100);
		headerBuffer = new byte[32];

		this.file = file;

		readIndex(openStream());
	}

	InputStream openStream() throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258, and a premature end throws EOFException.
	 */
	static long readInt32(InputStream stream) throws IOException {
		int value = 0;

		for (int i = 0; i < 4; i++) {
			value <<= 8;
			int incoming = stream.read();
			if (incoming < 0) {
				throw new EOFException();
			} else {
				value |= incoming;
			}
		}

		return value;
	}

	static int readUInt16(InputStream stream) throws IOException {
		int value;

		int incoming = stream.read();
		if (incoming < 0) {
			throw new EOFException();
		}
		value = incoming << 8;

		incoming = stream.read();
		value |= incoming;

		return value;
	}

	byte[] headerBuffer;

	protected void readIndex(InputStream inp) throws IOException {

		// Skips a 32-byte block, then two 16-bit and nine 32-bit header fields whose values are
		// not used.
		inp.read(headerBuffer);

		// Header fields that are skipped.
		readUInt16(inp);
		readUInt16(inp);

		readInt32(inp);

		readInt32(inp);

		readInt32(inp);

		readInt32(inp);

		readInt32(inp);

		readInt32(inp);
		readInt32(inp);
		readInt32(inp);
		readInt32(inp);

		long more = 0;
		do {
			more = readInt32(inp);
			int count = readUInt16(inp);

			for (int i = 0; i < count; i++) {
				long offset = readInt32(inp);
				int entrySize = readUInt16(inp);
				// Each entry takes 8 bytes: the offset, a 16-bit size that is not kept, and 2
				// ignored bytes.
				inp.skip(2);

				entries.add(new Entry(entrySize, offset));
			}

			if (more != 0) {
				inp.close();
				inp = openStream();
				// more is an absolute file offset, so the file is reopened and skipped forward
				// from its start.
				inp.skip(more);
			}
		} while (more != 0);
	}

	int readRecordBytes(int index, int pos, byte[] buffer) throws IOException {
		long offs = entries.get(index).getOffset() + pos;
		InputStream inp = openStream();
		inp.skip(offs);

		int bytesRead = 0;

		int bufferSize = buffer.length;
		int recordSize = getEntryLength(index);

		// Clamps the read to the end of the record: with a record size of 150, pos 100 and a
		// 64-byte buffer, only 50 bytes are read.
		if (pos + bufferSize > recordSize) {
			bufferSize = recordSize - pos;
		}

		while (bufferSize > bytesRead) {
			int rRead = inp.read(buffer, bytesRead, bufferSize - bytesRead);
			if (rRead < 0) {
				break;
			}
			bytesRead += rRead;
		}

		inp.close();

		return bytesRead;
	}

	int getEntryLength(int index) throws IOException {
		if (index >= entries.size()) {
			throw new IllegalArgumentException();
		}

		InputStream inp = openStream();
		// On a fresh file stream this is the file length, which ends the last record. Otherwise
		// the next offset is used; for example, offsets 100 and 250 give entry 0 a length of 150.
		long nextOffset = inp.available();
		Entry entry = entries.get(index);

		/* How much to read? */
		if (index + 1 < entries.size()) {
			Entry nextEntry = entries.get(index + 1);

			nextOffset = nextEntry.getOffset();
		}

		inp.close();

		return (int) (nextOffset - entry.getOffset());
	}
}
