/*
 * Keeps downloaded records as separate files named REC_<index> in a per-URL directory, plus a
 * HEADER file holding the record count, the timestamp and one extra int. The constructor derives
 * the directory from the URL and loads HEADER, and setRecordCount and setTimestamp rewrite it at
 * once. The cachedRecord/cachedSize pair remembers the last record whose size was found or
 * written, so hasRecord and getRecordSize can skip the filesystem for it.
 */
package wireless.dictionary.cache;

import util.debug.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileRecordCache implements RecordCache {

	File directory;
	String timestamp = null;
	int recordCount = -1;

	int cachedSize;
	int cachedRecord = -1;

	int headerValue;

	/** Converts base URL to directory name in filesystem cache. */
	public static String cacheSubdir(String base) {
		int pos = base.indexOf(":");
		if (pos >= 0) {
			do {
				pos++;
			} while (base.charAt(pos) == '/');

			base = base.substring(pos);
		}

		pos = base.indexOf('?');
		if (pos != -1) {
			base = base.substring(0, pos);
		}

		base = base.replace('/', '.');
		base = base.replace('?', '.');
		base = "/" + base + "/";

		return base;
	}

	protected static void deleteRecursively(File f) {
		// Stops and waits for the shared download thread first, so it cannot write record files
		// into a directory that is being removed.
		WirelessDictionary.cancelLoad();

		if (f.isDirectory()) {
			File[] arr = f.listFiles();
			if (arr != null) {
				for (int i = 0; i < arr.length; i++) {
			    	deleteRecursively(arr[i]);
			    }
			}
		}

		if (!f.delete()) {
			String.format("Can't delete '%s'", f.getPath());
		}
	}

	/** Removes the cache (the whole directory recursively). Does nothing if directory does not exist. */
	public static void removeCacheDir(String dir) {
		File d = new File(dir);
		if (d.exists()) {
			// Renaming to a .old sibling frees the original path at once; if the rename fails, the
			// directory is deleted in place.
			File f = new File(d.getPath() + ".old");
			if (d.renameTo(f)) {
				d = f;
			}
			deleteRecursively(d);
		}
	}

	public FileRecordCache(String url, final String path) throws IOException {
		directory = new File(path + cacheSubdir(url));

		loadHeader2();
	}

	@Override
	public synchronized int getRecordSize(int index) throws IOException {
		if (index == cachedRecord) {
			return cachedSize;
		} else {
			cachedRecord = -1;
			File file = new File(directory, recordFileName(index));
			// File.length returns 0 for a missing file, so an absent record reports size 0 and is
			// not remembered as cachedRecord.
			cachedSize = (int) file.length();
			if (file.exists()) {
				cachedRecord = index;
			}
			return cachedSize;
		}
	}

	@Override
	public synchronized int readRecord(int index, int offset, byte[] buffer) throws IOException {
		int bytesRead;
		File rec = new File(directory, recordFileName(index));
		FileInputStream in = new FileInputStream(rec);
		try {
			in.skip(offset);
			// Returns the count from a single read call, which may be less than the buffer holds
			// and is -1 at the end of the file.
			bytesRead = in.read(buffer);
		} finally {
			in.close();
		}
		return bytesRead;
	}

	@Override
	public synchronized void writeRecord(int index, byte[] buffer) throws IOException {
		directory.mkdirs();
		File rec = new File(directory, recordFileName(index));
		rec.createNewFile();
		FileOutputStream out = new FileOutputStream(rec);
		try {
			out.write(buffer);

			// Set only after the write returns, so a write that throws does not mark this record
			// as cached.
			cachedRecord = index;
			cachedSize = buffer.length;
		} finally {
			out.close();
		}
	}

	public synchronized int getStoredRecordCount() {
		if (!directory.exists()) {
			return 0;
		}

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File directory, String filename) {
				return filename.startsWith("REC_");
			}
		};

		String[] files = directory.list(filter);
		return files.length;
	}

	@Override
	public synchronized boolean hasRecord(int index) {
		if (index == cachedRecord) {
			return true;
		}

		File f = new File(directory, recordFileName(index));
		return f.exists();
	}

	@Override
	public synchronized String getTimestamp() {
		return timestamp;
	}

	@Override
	public synchronized void setRecordCount(int cnt) throws IOException {
		recordCount = cnt;
		flushHeader2();
	}

	@Override
	public synchronized void setTimestamp(String s) throws IOException {
		timestamp = s;
		flushHeader2();
	}

	@Override
	public synchronized int getRecordCount() {
		return recordCount;
	}

	public void reset() {
		deleteRecursively(directory);
		cachedRecord = -1;
		timestamp = null;
		recordCount = -1;
	}

	String recordFileName(int index) {
		return "REC_" + Integer.toString(index);
	}

	void flushHeader2() throws IOException {
		DebugLog.log("[FileSystemCache] ", "flushHeader()");

		directory.mkdirs();
		File hh = new File(directory, "HEADER");
		if (!hh.exists()) {
			hh.createNewFile();
		}
		FileOutputStream fh = new FileOutputStream(hh);
		try {
			DataOutputStream ds = new DataOutputStream(fh);
			try {
				// Layout: version 1, record count, a flag for whether a timestamp follows, the
				// optional UTF timestamp, then headerValue. loadHeader2 reads the same order, so
				// both must change together.
				ds.writeInt(1);

				ds.writeInt(recordCount);
				if (timestamp == null) {
					ds.writeBoolean(false);
				} else {
					ds.writeBoolean(true);
					ds.writeUTF(timestamp);
				}
				// headerValue is only ever read from an existing HEADER and written back
				// unchanged.
				ds.writeInt(headerValue);
			} finally {
				ds.close();
			}
		} finally {
			fh.close();
		}
	}

	synchronized void loadHeader2() {
		DebugLog.log("[FileSystemCache] ", "loadHeader()");

		try {
			FileInputStream inp = new FileInputStream(new File(directory, "HEADER"));
			try {
				DataInputStream ds = new DataInputStream(inp);
				try {
					ds.readInt(); // Version. Not used.
					recordCount = ds.readInt();

					// On any IOException, fields read before the failure keep their new values and
					// the rest stay as they were.
					timestamp = null;
					if (ds.readBoolean()) {
						timestamp = ds.readUTF();
					}

					headerValue = ds.readInt();
				} finally {
					ds.close();
				}
			} finally {
				inp.close();
			}
		} catch (IOException e) {
			// File does not exist. No problem...
		}
	}
}
