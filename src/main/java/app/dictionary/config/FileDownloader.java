/*
 * Downloads URLs into local files on low-priority background threads, one DownloadTask per
 * destination, and reports byte progress, completion and errors to a single DownloadListener.
 * Tasks stay in a list so they can be found again by canonical file path to pause, resume or drop.
 * A partial file is resumed with an HTTP Range request, and the Last-Modified header from the
 * first response guards against the resource having changed. Cancelling only sets a flag, which
 * the worker checks between buffer reads before it disconnects and clears its thread so start can
 * run again.
 */
package app.dictionary.config;

import dictionary.RemoteDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;

public class FileDownloader {
    public interface DownloadListener {
        void onBusy();

        void onFinish(File file);

        void onError(File file, Throwable tr);

        void onBytesDownloaded(File file, long total, long done);
    }

    /**
     * Not synchronized; tasks stay here after they finish or fail until removeDownload or
     * removeAll drops them.
     */
    ArrayList<DownloadTask> downloads = new ArrayList<DownloadTask>();
    DownloadListener listener;

    public FileDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * No check for an existing task with the same destination. The task is added before start, so
     * if openConnection throws, it stays listed and resumeDownload can retry it.
     */
    public void startDownload(URL url, File dest) throws IOException {
        DownloadTask task = new DownloadTask(url, dest);
        downloads.add(task);
        task.start();
    }

    /**
     * Compares canonical paths so different spellings of the same file match; returns the first
     * match, or null if none, and may throw IOException while resolving paths.
     */
    DownloadTask findDownload(File dest) throws IOException {
        for (int i = 0; i < downloads.size(); ++i) {
            DownloadTask task = downloads.get(i);
            String path1 = dest.getCanonicalPath();
            String path2 = task.file.getCanonicalPath();
            if (path2.equals(path1))
                return task;
        }
        return null;
    }

    /**
     * Only raises each task's cancel flag; a running thread stops after its current read returns,
     * keeping the partial file so a later start can resume it.
     */
    public void pauseAll() {
        for (int i = 0; i < downloads.size(); ++i) {
            DownloadTask task = downloads.get(i);
            task.cancel();
        }
    }

    public void removeDownload(File dest) throws IOException {
        DownloadTask task = findDownload(dest);
        if (task != null)
            downloads.remove(task);
    }

    /**
     * Tasks are cancelled before being dropped, but their threads keep running until they next see
     * the flag.
     */
    public void removeAll() {
        pauseAll();
        downloads.clear();
    }

    /**
     * Returns true whenever a task exists, even when start only reports onBusy because its thread
     * is still running.
     */
    public boolean resumeDownload(File dest) throws IOException {
        DownloadTask task = findDownload(dest);
        if (task == null)
            return false;
        task.start();
        return true;
    }

    public class DownloadTask implements Runnable {
        URL url;
        File file;
        long contentLength = 0;
        /**
         * Persists across runs of this task and is the resume offset for the next Range request.
         */
        long downloadedBytes = 0;

        /**
         * Taken from the first full response and compared on every resumed response to detect a
         * changed resource.
         */
        String lastModified = null;

        HttpURLConnection connection;
        Thread thread = null;
        boolean cancelled = false;

        public DownloadTask(URL url, File file) {
            this.url = url;
            this.file = file;
        }

        /**
         * A running thread makes this report onBusy and do nothing. Otherwise a new connection is
         * opened on each call, because a URLConnection instance connects only once.
         */
        public synchronized void start() throws IOException {
            if (thread != null) {
                listener.onBusy();
                return;
            }
            cancelled = false;

            connection = (HttpURLConnection) url.openConnection();

            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        public void cancel() {
            synchronized (this) {
                cancelled = true;
            }
        }

        @Override
        public void run() {
            try {
                HttpURLConnection conn;
                // Snapshots the connection under the lock; a null field means there is nothing to
                // run.
                synchronized (this) {
                    conn = connection;
                    if (conn == null)
                        return;
                }

                try {
                    // try to resume the transfer.
                    if (!file.exists() || file.length() != downloadedBytes)
                        downloadedBytes = 0;
                    // "bytes=N-" asks for everything from offset N onward; with N = 0 it requests
                    // the whole file, e.g. a file of 1000 bytes against an offset of 800 was reset
                    // to 0 just above.
                    conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                    conn.connect();
                    // If the task's connection field no longer refers to this connection, the run
                    // is abandoned through the catch block below.
                    synchronized (this) {
                        if (conn != connection)
                            throw new IOException();
                    }

                    int status = conn.getResponseCode();
                    // Only 2xx statuses are accepted; anything else becomes an IOException and is
                    // reported through onError.
                    if (status < 200 || status >= 300) {
                        throw new IOException("Invalid server response");
                    }

                    final String stamp = conn.getHeaderField("Last-Modified");
                    // When resuming, a different Last-Modified deletes the partial file and resets
                    // the offset and stamp, so the next start downloads from scratch.
                    if (downloadedBytes > 0) {
                        if (lastModified == null ? stamp != null : !lastModified.equals(stamp)) {
                            file.delete();
                            downloadedBytes = 0;
                            lastModified = null;
                            throw new IOException("Resource is modified");
                        }

                        final String key = "Content-Range";
                        String ts = conn.getHeaderField(key);
                        // A resumed response without Content-Range is treated as a failure rather
                        // than appending a body whose start is unknown.
                        if (ts == null)
                            throw new IOException("Unexpected");
                    } else {
                        // On a fresh download the stamp is recorded and the total size is parsed
                        // from Content-Length, then progress is reported once with 0 bytes done.
                        lastModified = stamp;

                        final String key = "Content-Length";
                        String ts = conn.getHeaderField(key);
                        contentLength = Long.decode(ts);
                        listener.onBytesDownloaded(file, contentLength, downloadedBytes);
                    }

                    InputStream in = conn.getInputStream();
                    try {
                        file.getParentFile().mkdirs();
                        // Appends when resuming, otherwise truncates any existing file.
                        final FileOutputStream out = new FileOutputStream(file, downloadedBytes > 0);
                        try {
                            int count;
                            byte buf[] = new byte[256 * 1024];
                            while (true) {
                                // Cancellation is checked once per buffer. It leaves the partial
                                // file and downloadedBytes in place for a later resume, clears
                                // thread and connection so start can run again, and makes no
                                // listener callback.
                                if (cancelled) {
                                    HttpURLConnection current = connection;
                                    if (current == null)
                                        return;
                                    current.disconnect();
                                    connection = null;
                                    thread = null;
                                    out.close();
                                    in.close();
                                    return;
                                }
                                count = in.read(buf);
                                // At end of stream the byte count must equal contentLength.
                                // Otherwise the RuntimeException is caught below and reported
                                // through onError.
                                if (count < 0) {
                                    if (downloadedBytes != contentLength)
                                        throw new RuntimeException("Invalid file size");
                                    break;
                                }
                                out.write(buf, 0, count);
                                downloadedBytes += count;
                                // Listener callbacks run on the download thread, not the thread
                                // that called start.
                                listener.onBytesDownloaded(file, contentLength, downloadedBytes);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Exception ex = e;
                synchronized (this) {
                    // Only the thread still registered as the task's worker reports the error; an
                    // older thread whose run was superseded returns silently.
                    if (!Thread.currentThread().equals(thread))
                        return;
                    thread = null;
                    connection = null;
                }

                // Network and URL failures are replaced by a generic
                // RemoteDictionary.LoadException; every other exception is passed to onError
                // unchanged.
                if (UnknownHostException.class.isInstance(ex) ||
                        BindException.class.isInstance(ex) ||
                        ConnectException.class.isInstance(ex) ||
                        MalformedURLException.class.isInstance(ex) ||
                        NoRouteToHostException.class.isInstance(ex) ||
                        PortUnreachableException.class.isInstance(ex) ||
                        ProtocolException.class.isInstance(ex) ||
                        SocketException.class.isInstance(ex) ||
                        SocketTimeoutException.class.isInstance(ex) ||
                        UnknownServiceException.class.isInstance(ex) ||
                        URISyntaxException.class.isInstance(ex))
                    ex = new RemoteDictionary.LoadException("Download Failed");
                ex.printStackTrace();
                listener.onError(file, ex);
                return;
            }

            // Clearing these fields before onFinish lets the listener call start or resumeDownload
            // again from inside the callback.
            synchronized (this) {
                thread = null;
                connection = null;
            }

            listener.onFinish(file);
        }
    }
}
