/*
 * Serves records downloaded over HTTP from a RecordStore, using an in-memory single-record store
 * when none is given. The download thread and its lock are static, so only one download runs at a
 * time across all instances, and a request made while one runs is dropped. A download first
 * fetches the record count if the store is empty, then fetches the record. It checks the record's
 * timestamp against the store's, stores the record, notifies the listener and runs the optional
 * callback.
 */
package dictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.errors.ParseException2;
import app.codec2.ResourceException;
import app.codec2.SeekableSource;
import util.debug.DebugLog;

/**
 * Fetches one record at a time on a background thread into a RecordStore; records must be
 * downloaded before getBlockSize or readBlock.
 */
public class RemoteDictionary implements SeekableSource {

	static Thread downloadThread;
	static Object lock = new Object();
	
	private RecordStore cache = null;
	private RecordHttpLoader loader = null;
	boolean closed = false;
	
	DownloadListener listener;
	
	public RemoteDictionary(String url, RecordStore cache, DownloadListener listener) throws IOException {
		this.loader = new RecordHttpLoader(url);
		this.listener = listener;
		this.cache = cache;
		if(cache == null)
			this.cache = new InMemoryRecordCache();
	}
	
	public boolean isOpen() {
		synchronized(lock) {
			return downloadThread != null;
		}
	}
	
	public void seek(int recordIndex) throws ParseException2, ResourceException, IOException {
		readAsync(recordIndex, null);
	}
	
	public boolean hasBlock(int recordIndex) {
		synchronized(lock) {
			return cache.hasRecord(recordIndex);
		}
	}
	
	/**
	 * Only marks this instance as closed. A running download continues, but any failure it ends
	 * with is then reported to the listener as null.
	 */
	public void close() throws IOException {
		synchronized(lock) {
			closed = true;
		}
	}
	
	public int getBlockSize(int recordIndex) throws ParseException2, IOException {
		synchronized(lock) {
			DebugLog.check(cache.hasRecord(recordIndex));
			return cache.getRecordSize(recordIndex);
		}
	}

	public int readBlock(int recordIndex, int offset, byte[] b) throws ParseException2, IOException {
		synchronized (lock) {
			DebugLog.log("[WirelessDictionaryDB] ", "Reading record #" + recordIndex + ".");
			DebugLog.check(cache.hasRecord(recordIndex));
			int len = 0;
			len = cache.readRecord(recordIndex, offset, b);
			DebugLog.log("[WirelessDictionaryDB] ", "Record #" + recordIndex + " is read with length " + len + ".");
			return len;
		}
	}

	/**
	 * True when the number of stored records equals the expected count. With InMemoryRecordCache
	 * both are one, so it is always true.
	 */
	public boolean isEnd() {
		synchronized(lock) {
			return cache.countRecords() == cache.getRecordCount();
		}
	}
	
	/**
	 * Joins outside the lock because the finishing thread needs the lock in onDownloadDone;
	 * joining while holding it would block both threads.
	 */
	static public void stopDownload() {
		Thread thr = null;
		synchronized(lock) {
			if(downloadThread != null) {
				downloadThread.interrupt();
				thr = downloadThread;
			}
		}
		if(thr != null)
			try {
				thr.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
	
	@Override
	public void readAsync(int recordIndex, final Runnable callback) throws ParseException2, ResourceException, IOException {
		synchronized(lock) {
			// A request made while any download runs returns without queueing it or running its
			// callback.
			if (downloadThread != null)
				return;
			RecordDownloader downloader = new RecordDownloader(recordIndex);
			if(callback != null)
				downloader.setCallback(callback);
			downloadThread = new Thread(downloader);
			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();
		}
	}

	/**
	 * Runs on the download thread, clears the shared thread under the lock, and calls the listener
	 * while still holding it.
	 */
	void onDownloadDone(Throwable t) {
		synchronized(lock) {
			downloadThread = null;
			if(t != null) {
				String.format("Download failed: %s", t);
			}
			if(closed)
				t = null;
			listener.onFinished(this, t);
		}
	}
	
	class RecordDownloader implements Runnable {

		private Runnable callback;
		int recordIndex;
		
		
		public RecordDownloader(int recordIndex) {
			this.recordIndex = recordIndex;
		}
		
		private void setCallback(Runnable runnable) {
			callback = runnable;
		}

		public void downloadRecord() throws IOException, ResourceException {
			
			int recordCount = 0;
			synchronized(RemoteDictionary.this) {
				recordCount = cache.countRecords();
			}
			
			// Only an empty store triggers the count request. InMemoryRecordCache always reports
			// one record, so with it the count is never requested.
			if (recordCount == 0) {
				try {
					recordCount = loader.loadRecordCount();
				} catch (IOException e) {
					e.printStackTrace();
					throw new LoadException("Cannot get record count from server.");
				}
				
				synchronized(lock) {
					cache.setRecordCount(recordCount);
				}
			}
	
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(65535);
			byte content[];
			try {
				loader.loadRecord(recordIndex, outputStream);
				content = outputStream.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				throw new LoadException("Cannot load record from server.");
			} finally {
				outputStream.close();
			}
				
			String loaderTimestamp = loader.getTimestamp();
			
			synchronized(lock) {
				String cacheTimestamp = cache.getTimestamp();
				// The first stored record fixes the store's timestamp. A later record with a
				// different timestamp wipes the store and fails with a ResourceException carrying
				// the base URL.
				if(cacheTimestamp == null)
					cache.setTimestamp(loaderTimestamp);
				else if(loaderTimestamp.compareTo(cacheTimestamp) != 0) {
					cache.reset();
					throw new ResourceException(loader.getBaseUrl());
				}
				cache.writeRecord(recordIndex, content);
			}
		}

		@Override
		public void run() {
			try {
				downloadRecord();
				onDownloadDone(null);
				if (callback != null)
					callback.run();
			} catch(Exception ex) {
				onDownloadDone(ex);
			}
		}
	}
	
	public static class LoadException extends IOException {
		private static final long serialVersionUID = 1L;

		public LoadException(String message) {
			super(message);
		}
	}
}
