/*
 * Serves dictionary records downloaded on demand and keeps them in a RecordCache, which is a
 * MemoryRecordCache when none is given. loadRecord starts a background thread that fetches the
 * record through HttpRecordLoader, checks the server timestamp against the cache, stores the
 * record and then reports to the LoadListener through finishLoad. The thread and lock are static,
 * so only one download runs at a time across all instances. Readers should check hasRecord before
 * reading.
 */
package wireless.dictionary.cache;

import app.records.SeekableSource;
import app.records.StreamException;
import app.uri.UriSyntaxException;
import util.debug.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WirelessDictionary implements SeekableSource {

	static Thread loaderThread;
	static Object lock = new Object();

	private RecordCache cache = null;
	private HttpRecordLoader loader = null;
	boolean closed = false;
	
	LoadListener listener;
	
	static public void cancelLoad() {
		Thread loader;
		// The interrupt happens under the lock but the join happens outside it: finishLoad needs
		// the lock, so joining while holding it would block the finishing thread forever.
		synchronized (lock) {
			loader = loaderThread;
			if (loader != null) {
				loader.interrupt();
			}
		}
		
		if (loader != null) {
			try {
				loader.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public WirelessDictionary(String src, RecordCache recordCache, LoadListener listener) throws IOException {
		loader = new HttpRecordLoader(src);
		this.listener = listener;
		this.cache = recordCache;
		if (cache == null) {
			this.cache = new MemoryRecordCache();
		}
	}

	class RecordDownloader implements Runnable {
		int recordIndex;
		private Runnable callback;
		
		public RecordDownloader(int index) {
			recordIndex = index;
		}

	    /** Callback implementation might need information from load thread, like an exception. */
		private void setCallback(Runnable callback) {
			this.callback = callback;
		}

		public void download() throws IOException, StreamException {
			int recordCount;
			
			// Handle the header. (DB file might be empty.)
			synchronized (WirelessDictionary.this) {
				recordCount = cache.getStoredRecordCount();
			}
			// Only a cache with no stored records asks the server for the record count.
			if (recordCount == 0) {
				try {
					recordCount = loader.loadRecordCount();
				} catch (IOException e) {
					e.printStackTrace();
					throw new LoadException("Cannot get record count from server.");
				}

				synchronized (lock) {
					cache.setRecordCount(recordCount);
				}
			}

			// Download the content.
			ByteArrayOutputStream ostr = new ByteArrayOutputStream(65535);

			try {
				loader.loadRecord(recordIndex, ostr);
			} catch (IOException e) {
				e.printStackTrace();
				throw new LoadException("Cannot load record from server.");
			} finally {
				ostr.close();
			}

		    byte[] buffer = ostr.toByteArray();
		    String newTimestamp = loader.getTimestamp();
		    
		    // Save downloaded content.
		    synchronized (lock) {
		    	// Handle the header-- last timestamp. (DB file might be empty.)
		    	String timestamp = cache.getTimestamp();
		    	if (timestamp == null) {
		    		cache.setTimestamp(newTimestamp);
		        } else if (newTimestamp.compareTo(timestamp) != 0) { // timestamp is changed!
		        	// The source has changed; the cache is reset.
		        	cache.reset();
		        	// Example: a cache stamped A that receives a record stamped B is emptied, and
		        	// the StreamException carries the current base URL; the record is not written.
		        	throw new StreamException(loader.getBaseUrl());
		    	}
		    	
	    		cache.writeRecord(recordIndex, buffer);
		    }
		}
		
		public void run() {
			try {
				download();
				// The callback runs only after a successful download and after finishLoad has
				// cleared loaderThread, so it may start the next load.
				finishLoad(null);
				if (callback != null) {
					callback.run();
				}
			} catch (Exception e) {
				finishLoad(e);
			}
		}
	}

	@Override
	/** Shows if there is an load task asynchronously. */
	public boolean isLoading() {
		synchronized(lock) {
			return loaderThread != null;
		}
	}

	@Override
	public void loadRecord(int index) throws UriSyntaxException, StreamException, IOException {
		startLoad(index, null);
	}

	@Override
	public boolean hasRecord(int index) {
		synchronized(lock) {
			return cache.hasRecord(index);
		}
	}

	@Override
	public int getRecordSize(int index) throws UriSyntaxException, IOException {
		synchronized(lock) {
			DebugLog.assertTrue(cache.hasRecord(index));
			return cache.getRecordSize(index);
		}
	}

	@Override
	public int readRecord(int index, int pos, byte[] buffer)
			throws UriSyntaxException, IOException {
		synchronized(lock) {
			DebugLog.log("[WirelessDictionaryDB] ", "Reading record #" + index + ".");
			DebugLog.assertTrue(cache.hasRecord(index));

			int res = cache.readRecord(index, pos, buffer);
			DebugLog.log("[WirelessDictionaryDB] ", "Record #" + index + " is read with length " + res + ".");

			return res;
		}
	}

	@Override
	public boolean isComplete() {
		synchronized(lock) {
			// A FileRecordCache reports -1 until a count is set, so such a cache reads as
			// incomplete until then.
			return cache.getStoredRecordCount() == cache.getRecordCount();
		}		
	}

	public void startLoad(int index, Runnable callback)
			throws UriSyntaxException, StreamException, IOException {
		synchronized (lock) {
			// A request made while any download is running is dropped silently rather than queued.
			if (loaderThread != null) {
				return;
			}
			
			RecordDownloader rd = new RecordDownloader(index);
			if (callback != null) {
				rd.setCallback(callback);
			}
			// isLoading reports true from this assignment onward, before the thread starts.
			loaderThread = new Thread(rd);
			loaderThread.setPriority(Thread.MIN_PRIORITY);
			loaderThread.start();
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (lock) {
			this.closed = true;
		}
	}

    void finishLoad(Throwable exception) {
    	synchronized (lock) {
    		loaderThread = null;

    	    if (exception != null) {
    	    	new StringBuilder().append("Download failed: ").append(exception);
    	    }

    	    // After close, the listener is still told that the load finished, but without any
    	    // error.
    	    if (closed) {
    	    	exception = null;
    	    }

    	    listener.onLoadFinished(WirelessDictionary.this, exception);
    	}
    }

    public static class LoadException extends IOException {

    	private static final long serialVersionUID = 1L;

    	public LoadException(String s) {
    		super(s);
		}
    	
    }
}
