/*
 * Keeps records on disk, one file per record named REC_ plus its index, inside a directory derived
 * from the source URL. A HEADER file beside them holds the expected record count and a timestamp.
 * The constructor loads that header, and each count or timestamp setter rewrites it. The index and
 * size of the last record written or sized stay in memory, so repeated size and presence checks
 * for it skip the file system. The delete helpers first stop the shared background download before
 * removing files.
 */
package dictionary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import util.debug.DebugLog;

public class FileSystemCache implements RecordStore {

	File cacheDir;
	int lastRecordSize;
	int currentRecord = -1;
	int recordCount = -1;
	String timestamp = null;
	int headerExtra;
	
	public FileSystemCache(String url, String baseDir) throws IOException {
		cacheDir = new File(baseDir + getCacheDirName(url));
		readHeader();
	}
	
	public static String getCacheDirName(String url) {
		int pos = url.indexOf(":");
		if(pos >= 0) {
			do {
				pos++;
			}
			while(url.charAt(pos) == '/');
			url = url.substring(pos);
		}
		return "/" + url.replace('/', '.').replace('?', '.') + "/";
	}
	
	protected static void deleteRecords(File file) {
		RemoteDictionary.stopDownload();
		
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if(children != null) {
				for (int loop = 0; loop < children.length; loop++) {
					deleteRecords(children[loop]);
				}
			}
		}
		
		// A file whose name contains HEADER survives unless its parent path contains "cache.old".
		// Children are removed first, so a directory can be deleted once it is empty.
		if(!file.getName().contains("HEADER") || file.getParent().contains("cache.old"))
			if(file.delete() == false) {
				String.format("Can't delete '%s'", file.getPath());
			}
	}

	public static void deleteDirectory(String path) {
		File file = new File(path);
		
		if (file.exists()) {
			// Any leftover .old copy is removed first; then the directory is renamed and cleared.
			// If the rename fails, it is cleared in place.
			File renamed = new File(file.getPath() + ".old");
			deleteRecursively(renamed);
			if(!file.renameTo(renamed))
				renamed = file;
			deleteRecords(renamed);
		}
	}
	
	protected static void deleteRecursively(File file) {
		RemoteDictionary.stopDownload();
		
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if(children != null) {
				for (int loop = 0; loop < children.length; loop++) {
					deleteRecursively(children[loop]);
				}
			}
		}
		if(file.delete() == false) {
			String.format("Can't delete '%s'", file.getPath());
		}
	}
	
	public synchronized int getRecordSize(int i) throws IOException {
		if(i == currentRecord)
			return lastRecordSize;
		currentRecord = -1;
		File rec = new File(cacheDir, getRecordFileName(i));
		// File.length gives 0 for a missing file, and currentRecord then stays -1, so the next
		// call checks the disk again.
		lastRecordSize = (int) rec.length();
		if(rec.exists())
			currentRecord = i;
		return lastRecordSize;
	}

	public synchronized int readRecord(int recordIndex, int fileOffset, byte[] buffer) throws IOException {
		File rec = new File(cacheDir, getRecordFileName(recordIndex));
		FileInputStream fs = new FileInputStream(rec);
		try {
			// Makes a single read, which may fill less than the buffer and returns -1 when
			// fileOffset is at or past the end of the file.
			fs.skip(fileOffset);
			int len = fs.read(buffer);
			return len;
		}
		finally {
			fs.close();
		}
	}

	public synchronized void writeRecord(int recordIndex, byte[] data) throws IOException {
		cacheDir.mkdirs();
		File rec = new File(cacheDir, getRecordFileName(recordIndex));
		rec.createNewFile();
		FileOutputStream fs = new FileOutputStream(rec);
		try {
			fs.write(data);
			// Remembering this record lets hasRecord and getRecordSize answer for it without
			// touching the disk.
			currentRecord = recordIndex;
			lastRecordSize = data.length;
		}
		finally {
			fs.close();
		}
	}

	public synchronized void setTimestamp(String timestamp) throws IOException {
		this.timestamp = timestamp;
		writeHeader();
	}
	
	public synchronized boolean hasRecord(int recordIndex) {
		if(recordIndex == currentRecord)
			return true;
		File rec = new File(cacheDir, getRecordFileName(recordIndex));
		return rec.exists();
	}

	public synchronized int countRecords() {
		if(!cacheDir.exists())
			return 0;
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String fileName) {
				return fileName.startsWith("REC_");
			}
		};
		return cacheDir.list(filter).length;
	}

	public synchronized void setRecordCount(int count) throws IOException {
		recordCount = count;
		writeHeader();
	}

	public synchronized String getTimestamp() {
		return timestamp;
	}

	public synchronized int getRecordCount() {
		return recordCount;
	}

	void writeHeader() throws IOException {
		DebugLog.log("[FileSystemCache] ", "flushHeader()");
		cacheDir.mkdirs();
		File cacheInfo = new File(cacheDir, "HEADER");
		if(!cacheInfo.exists())
			cacheInfo.createNewFile();
		FileOutputStream fs = new FileOutputStream(cacheInfo);
		try {
			DataOutputStream df = new DataOutputStream(fs);
			try {
				// The layout, read back in the same order by readHeader, is: version 1, record
				// count, a flag saying whether a timestamp follows, the timestamp as modified
				// UTF-8, then headerExtra.
				df.writeInt(1);
				df.writeInt(recordCount);
				if (timestamp == null) {
					df.writeBoolean(false);
				} else {
					df.writeBoolean(true);
					df.writeUTF(timestamp);
				}
				df.writeInt(headerExtra);
			} finally {
				df.close();
			}
		}
		finally {
			fs.close();
		}
	}
	
	synchronized void readHeader() {
		DebugLog.log("[FileSystemCache] ", "loadHeader()");
		// On any IOException, such as no HEADER yet, fields not yet read keep their values, so a
		// fresh cache keeps count -1 and a null timestamp.
		try {
			FileInputStream fs = new FileInputStream(new File(cacheDir, "HEADER"));
			try {
				DataInputStream df = new DataInputStream(fs);
				try {
					int version = df.readInt();
					recordCount = df.readInt();
					timestamp = null;
					if(df.readBoolean())
						timestamp = df.readUTF();
					headerExtra = df.readInt();
				} finally {
					df.close();
				}
			}
			finally {
				fs.close();
			}
		} catch (IOException e1) {
			// a missing or unreadable header is ignored
		}
	}

	String getRecordFileName(int recordIndex) {
		return "REC_" + Integer.toString(recordIndex);
	}

	@Override
	public void reset() {
		// Record files go first; the HEADER file is kept by deleteRecords unless it sits under a
		// cache.old path.
		deleteRecords(cacheDir);
		currentRecord = -1;
		recordCount = -1;
		timestamp = null;
	}
	
}
