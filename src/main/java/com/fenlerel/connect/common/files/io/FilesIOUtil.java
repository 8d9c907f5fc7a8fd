/*
 * Moves file and thumbnail bytes between a cloud storage service and local streams, leaving the
 * service calls (stream create, commit, URL lookup, logging) to subclasses. An upload first calls
 * streamCreate to get a target URL, HTTP method and chunk size, then sends the bytes either as one
 * request when the length is known or as Content-Range chunks when it is not, and finally calls
 * streamCommit with the returned id and revision. Downloads go through CloudReadStream, which
 * fetches the file in 1 MB ranged GET requests and serves reads, skips and seeks from one buffered
 * chunk.
 */
package com.fenlerel.connect.common.files.io;

import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.util.StreamUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class FilesIOUtil {
    /**
     * Shared by every connection this class opens: two minutes to read, twenty seconds to connect,
     * in milliseconds.
     */
    private static final int READ_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(2);
    private static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20);

    /**
     * Fills the buffer unless the stream ends first, returning the count negated when it ends
     * early, so 300 bytes then end gives -300 and an exhausted stream gives 0.
     */
    private int readBytes(InputStream is, byte[] buffer) throws IOException {
        int soFarRead = 0;
        do {
            int read = is.read(buffer, soFarRead, buffer.length - soFarRead);
            if (read == -1) {
                return -soFarRead;
            }
            soFarRead += read;
        } while (soFarRead < buffer.length);

        return soFarRead;
    }

    /**
     * Wraps the range into a header map so the chunked loop only has to supply the Content-Range
     * value.
     */
    private int sendBytes(String url, String method, String range, byte[] buff, int toSend) throws IOException {
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Content-Range", range);
        return sendBytes(url, method, requestProperties, buff, toSend);
    }

    /**
     * Returns the HTTP status instead of throwing on an error status, leaving the decision to the
     * caller; each call opens and disconnects its own connection.
     */
    private int sendBytes(String url, String method, Map<String, String> requestProperties, byte[] buff, int toSend) throws IOException {

        URL address = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) address.openConnection();

        for (String key : requestProperties.keySet()) {
            connection.setRequestProperty(key, requestProperties.get(key));
        }
        connection.setRequestMethod(method);

        connection.setReadTimeout(READ_TIMEOUT);

        connection.setUseCaches(false);

        connection.setConnectTimeout(CONNECT_TIMEOUT);

        connection.setDoOutput(true);

        // Only POST requests are marked as raw binary; other methods send no Content-Type.
        if (method.equals("POST")) {
            connection.setRequestProperty("Content-Type", "application/octet-stream");
        }
        OutputStream printout = new DataOutputStream(connection.getOutputStream());

        printout.write(buff, 0, toSend);
        printout.flush();
        printout.close();

        int responseCode = connection.getResponseCode();

        connection.disconnect();
        return responseCode;
    }

    /**
     * Serves reads from a single downloaded chunk held in buffer, where bufferIdx names the chunk,
     * bufferSize how much of it arrived, and currentPos the absolute stream position; bytes
     * outside that chunk are fetched on demand.
     */
    public static class CloudReadStream extends InputStream {

        public static final int HTTP_STATUS_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
        /**
         * 1048576 bytes per ranged request, which also sets the buffer size.
         */
        public static final long chunk = 1024L * 1024; // chunks of 1Mb
        private byte[] buffer = new byte[(int) chunk];
        private final String url;
        private int bufferSize; // how many were actually read
        private int bufferIdx = 0; // current chunk
        private long currentPos = 0;  // absolute position in the stream
        private boolean eos = false; // true if end of stream was reached
        private FilesIOUtil ioUtil;

        /**
         * Fetches chunk idx with a Range request, e.g. idx 2 asks for bytes=2097152-3145728, and
         * replaces the buffer contents; a chunk that arrives shorter than the buffer marks the end
         * of the stream.
         */
        private void readChunk(int idx) throws IOException {

            long start = idx * chunk;
            long end = (idx + 1) * chunk;

            ioUtil.log("reading chunk", start, end, idx);

            URL address = new URL(url);
            URLConnection urlCon = address.openConnection();
            urlCon.setRequestProperty("Range", "bytes=" + start + "-" + end);
            urlCon.setDoInput(true);
            try {
                InputStream is = urlCon.getInputStream();

                int read = 0;
                do {
                    int readNow = is.read(buffer, read, buffer.length - read);
                    if (readNow == -1) {
                        break;
                    }
                    read += readNow;
                } while (read != buffer.length);

                // Only a chunk that filled the whole buffer leaves more to fetch.
                eos = read != buffer.length;
                bufferIdx = idx;
                bufferSize = read;

                is.close();
            } catch (IOException e) {
                // A 416 status means the requested range starts past the end of the file, so it is
                // recorded as an empty final chunk rather than an error.
                int code = ((HttpURLConnection) urlCon).getResponseCode();
                if (code == HTTP_STATUS_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    // ok, we were out of range
                    eos = true;
                    bufferIdx = idx;
                    bufferSize = 0;
                    return;
                } else {
                    throw new IOException(e);
                }
            }
        }

        /**
         * Bytes left in the loaded chunk after currentPos, e.g. chunk 1 with 1048576 bytes and
         * position 1500000 gives 597152.
         */
        @Override
        public int available() throws IOException {
            return (int) (bufferIdx * chunk + bufferSize - currentPos);
        }

        /**
         * Reads through the array overload and masks the byte to 0-255 so it cannot be confused
         * with the -1 end marker.
         */
        @Override
        public int read() throws IOException {
            byte[] bb = new byte[1];
            int n = read(bb);
            if (n == -1) {
                return -1;
            }
            return bb[0] & 0xFF;
        }

        /**
         * Moves the position and downloads the chunk holding it only if a different chunk is
         * loaded, e.g. position 2500000 needs chunk 2.
         */
        public void seekTo(long pos) throws IOException {
            currentPos = pos;
            int chunkIdx = (int) (pos / chunk);
            if (chunkIdx != bufferIdx) {
                readChunk(chunkIdx);
            }
        }

        /**
         * Returns the number of bytes actually skipped, which is 0 when the target lies past the
         * end of the stream.
         */
        @Override
        public long skip(long mustSkip) throws IOException {

            if (mustSkip <= 0) {
                return 0;
            }

            // If the target lies beyond the buffer, the chunk holding the target is loaded and
            // the skip retried. At end of stream it returns 0.
            if (currentPos + mustSkip >= bufferIdx * chunk + bufferSize) {
                if (eos) {
                    // Reloads the chunk holding the unchanged position, since the last readChunk
                    // may have replaced it with a later chunk.
                    seekTo(currentPos);
                    return 0;
                }
                // Loads the chunk that contains the target; after that the target falls inside the
                // buffer and the retry moves currentPos by the full amount.
                readChunk((int) ((currentPos + mustSkip) / chunk));
                return skip(mustSkip);
            } else {
                long realThatCouldSkip = Math.min(available(), mustSkip);
                currentPos += realThatCouldSkip;
                return realThatCouldSkip;
            }
        }

        /**
         * Private, so streams come only from openStream; chunk 0 is loaded up front so the buffer
         * fields describe real data before the first read.
         */
        private CloudReadStream(String url, FilesIOUtil ioUtil) throws Throwable {
            this.url = url;
            this.ioUtil = ioUtil;

            ioUtil.log("stream create", url);
            readChunk(0);
            currentPos = 0;
        }

        /**
         * Returns at most the bytes left in the loaded chunk, so callers may get fewer than length
         * and must loop; -1 only once the final chunk is used up.
         */
        @Override
        public int read(byte[] buff, int offset, int length) throws IOException {

            if (currentPos >= bufferIdx * chunk + bufferSize) {
                if (eos) {
                    return -1; // end of stream;
                }
                // Moves to the following chunk and retries, which then copies from its start.
                readChunk(bufferIdx + 1);
                return read(buff, offset, length);
            } else {
                int realIn = Math.min(available(), length);
                // Offset of currentPos within the loaded chunk, e.g. position 1500000 in chunk 1
                // gives 451424.
                int startPos = (int) (currentPos - bufferIdx * chunk);
                System.arraycopy(buffer, startPos, buff, offset, realIn);
                currentPos += realIn;
                return realIn;
            }
        }
    }

    /**
     * Called with the bytes sent so far and a total; in the chunked path both arguments are the
     * same running count.
     */
    public interface BytesListener {
        void onBytesUploaded(Long bytesReadSoFar, Long totalBytes);
    }

    /**
     * Convenience overload that uploads with a listener which ignores progress.
     */
    private void uploadKnownSize(String url, String method, final InputStream inputStream, final long lenght) throws IOException {
        uploadKnownSize(url, method, inputStream, lenght, new BytesListener() {
            @Override
            public void onBytesUploaded(Long bytesReadSoFar, Long totalBytes) {

            }
        });
    }

    /**
     * Sets the declared Content-Length before any bytes are written, so the whole body goes out in
     * one request; protected so subclasses can adjust the connection.
     */
    protected HttpURLConnection createHttpURLConnection(String url, String method, long length) throws IOException {
        URL address = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) address.openConnection();

        connection.setRequestProperty("Content-Length", String.valueOf(length));

        connection.setRequestMethod(method);

        connection.setReadTimeout(READ_TIMEOUT);

        connection.setUseCaches(false);

        connection.setConnectTimeout(CONNECT_TIMEOUT);

        connection.setDoOutput(true);

        return connection;
    }

    /**
     * Streams the whole input in one request, reporting each progress step against the declared
     * length, and accepts only status 200 as success.
     */
    private void uploadKnownSize(String url, String method, InputStream inputStream, final long length, final BytesListener bytesListener) throws IOException {

        HttpURLConnection connection = createHttpURLConnection(url, method, length);
        OutputStream os = new DataOutputStream(connection.getOutputStream());
        StreamUtils.copy(inputStream, os, new StreamUtils.Listener() {
            @Override
            public void onProgress(long bytesSoFarCopied) {
                bytesListener.onBytesUploaded(bytesSoFarCopied, length);
            }
        });

        os.flush();
        os.close();
        int responseCode = connection.getResponseCode();

        connection.disconnect();

        if (responseCode != 200) {
            log("error sending bytes");
            throw new IOException("Error uploading file: " + responseCode);
        }
    }

    /**
     * Same as the four-argument version without returning the revision.
     */
    public InputStream openStream(FileId fileId, DataType dataType, String leaseId) throws Throwable {
        return openStream(fileId, dataType, leaseId, null);
    }

    /**
     * revisionId is an out parameter: when it is given and the service returns a revision, that
     * revision is appended to it; a null builder is ignored.
     */
    public CloudReadStream openStream(FileId fileId, DataType dataType, String leaseId, StringBuilder revisionId) throws Throwable {
        Files.UrlAndRevision urlAndRevision = urlAndRevision(fileId, dataType, leaseId);
        if (revisionId != null) {
            String _revisionId = urlAndRevision.getRevision();
            if (_revisionId != null) {
                revisionId.append(_revisionId);
            }
        }
        return new CloudReadStream(urlAndRevision.getUrl(), this);
    }

    public FileResult scFileOnly(FileId fileId, String leaseId, UploadEntry uploadEntry) throws Throwable {
        return scFileOnly(fileId, leaseId, uploadEntry, false);
    }

    /**
     * The scFileOnly overloads fill in null for the deduplicate strategy, public share access and
     * created date, all ending in the seven-argument version.
     */
    public FileResult scFileOnly(FileId fileId, String leaseId, UploadEntry uploadEntry, boolean allowIdxRename) throws Throwable {
        return scFileOnly(fileId, leaseId, uploadEntry, null, allowIdxRename);
    }

    private FileResult scFileOnly(FileId fileId, String leaseId, UploadEntry uploadEntry, Files.DeduplicateStrategy strategy, boolean allowIdxRename) throws Throwable {
        return scFileOnly(fileId, leaseId, uploadEntry, strategy, allowIdxRename, null);
    }

    public FileResult scFileOnly(FileId fileId, String leaseId, UploadEntry uploadEntry, Files.DeduplicateStrategy strategy, boolean allowIdxRename, String publicShareAccess) throws Throwable {
        return scFileOnly(fileId, leaseId, uploadEntry, strategy, allowIdxRename, publicShareAccess, null);
    }

    /**
     * Runs the upload in a fixed order: create the stream, send the bytes to the URL and method it
     * returns, then commit using its id and revision; the commit result is returned.
     */
    private FileResult scFileOnly(FileId fileId, String leaseId, UploadEntry uploadEntry, Files.DeduplicateStrategy strategy, boolean allowIdxRename, String publicShareAccess, Date createdDate) throws Throwable {

        log("building stream request");
        StreamCreateRequest scRequest = StreamCreateRequest.forFile(fileId, leaseId, uploadEntry.getContentType(), null, null, createdDate);

        // A length of 0 or the -1 unknown marker leaves the file size unset in the request.
        if (uploadEntry.getLength() > 0) {
            scRequest.setFileSize(uploadEntry.getLength());
        }

        if (strategy != null) {
            scRequest.setStrategy(strategy);
        }

        scRequest.setAllowIdxRename(allowIdxRename);
        scRequest.setPublicShareAccess(publicShareAccess);

        log("stream request ready", scRequest);
        log("executing stream create");
        StreamCreateResponse scResponse = streamCreate(scRequest);
        log("stream create executed", scResponse);

        long start = System.currentTimeMillis();
        log("start upload file");
        // A length of -1 makes upload send the data in chunks of the size the service returned;
        // any other length goes in one request.
        upload(scResponse.getChunk(), scResponse.getUrl(), scResponse.getMethod(), uploadEntry.getInputStream(), uploadEntry.getLength());
        log("file upload over");
        log("SENDING BYTES TOOK", System.currentTimeMillis() - start);

        log("executing stream commit");
        FileResult commitResponse = streamCommit(scResponse.getId(), scResponse.getRevisionId(), DataType.file);
        log("stream commit executed", commitResponse);

        return commitResponse;
    }

    /**
     * Variant that sets the created date while leaving strategy and public share access null.
     */
    public FileResult scFileOnly(FileId fileId, String leaseId, UploadEntry uploadEntry, boolean allowIdxRename, Date createdDate) throws Throwable {
        return scFileOnly(fileId, leaseId, uploadEntry, null, allowIdxRename, null, createdDate);
    }

    /**
     * Uses the file result itself as the file id and uploads the thumbnail against its head
     * revision.
     */
    public FileResult scThumbOnly(FileResult file, UploadEntry uploadEntry) throws Throwable {
        return scThumbOnly(file, file.getHeadRevision(), uploadEntry);
    }

    /**
     * Same create, upload, commit sequence as scFileOnly, but the request is built for a thumbnail
     * of the given revision and committed as DataType.thumb.
     */
    public FileResult scThumbOnly(FileId fileId, String revisionId, UploadEntry uploadEntry) throws Throwable {

        log("building stream request");
        StreamCreateRequest scRequest = StreamCreateRequest.forThumb(fileId, revisionId, uploadEntry.getContentType());

        log("stream request ready", scRequest);
        log("executing stream create");
        StreamCreateResponse scResponse = streamCreate(scRequest);
        log("stream create executed", scResponse);

        log("scResponse.isHeadChanged()", scResponse.isHeadChanged());

        log("start upload file");
        upload(scResponse.getChunk(), scResponse.getUrl(), scResponse.getMethod(), uploadEntry.getInputStream(), uploadEntry.getLength());
        log("file upload over");

        log("executing stream commit");
        FileResult commitResponse = streamCommit(scResponse.getId(), scResponse.getRevisionId(), DataType.thumb);
        log("stream commit executed", commitResponse);

        return commitResponse;
    }

    /**
     * Upload with a listener that ignores progress.
     */
    protected void upload(long chunkSize, String url, String method, InputStream inputStream, final long inputStreamLength) throws Exception {
        upload(chunkSize, url, method, inputStream, inputStreamLength, new BytesListener() {
            @Override
            public void onBytesUploaded(Long bytesReadSoFar, Long totalBytes) {

            }
        });
    }

    protected void upload(long chunkSize, String url, String method, InputStream inputStream, final long inputStreamLength, BytesListener bytesListener) throws Exception {

        // -1 marks an unknown length; every other value, including 0, uses the single-request
        // path.
        if (inputStreamLength != -1) {
            uploadKnownSize(url, method, inputStream, inputStreamLength, bytesListener);
            return;
        }

        // chunkSize comes from the stream create response and is cast to int for the buffer size.
        byte[] buff = new byte[(int) chunkSize];

        long prev = 0; // previous total bytes uploaded
        long crt = 0;  // current total bytes uploaded

        while (true) {
            int bytesRead = readBytes(inputStream, buff);
            // a negative count means the stream ended after that many bytes
            String range;
            // A negative count is the last chunk, so the total is now known: with chunkSize 1000
            // and 2300 bytes, the third read gives -300 and the range bytes 2000-2299/2300.
            if (bytesRead < 0) {
                range = "bytes " + prev + "-" + (prev - bytesRead - 1) + "/" + (crt - bytesRead);
            } else {
                if (bytesRead > 0) {
                    range = "bytes " + prev + "-" + (prev + bytesRead - 1) + "/" + "*";
                } else {
                    // A zero count means the data ended on a chunk boundary or was empty; an empty
                    // request states the final total.
                    range = "bytes */" + crt;
                }
            }
            // Any status of 400 or above stops the upload; earlier chunks are not undone.
            int responseCode = sendBytes(url, method, range, buff, Math.abs(bytesRead));
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                log("error sending bytes");
                throw new IOException("Error uploading file: " + responseCode);
            }
            prev += Math.abs(bytesRead);
            crt += Math.abs(bytesRead);

            bytesListener.onBytesUploaded(prev, crt);

            // Only a full chunk keeps looping; short or zero reads end the upload after being
            // sent.
            if (bytesRead < chunkSize) {
                break;
            }
        }
    }

    /**
     * Subclasses provide the service operations below; this class only drives the order in which
     * they are called.
     */
    protected abstract void log(Object... params);

    protected abstract StreamCreateResponse streamCreate(StreamCreateRequest scRequest) throws Exception;

    protected abstract StreamCreateResponse streamCreateVersion(StreamCreateRequest scRequest, String versionId) throws Exception;

    protected abstract FileResult streamCommit(FileId fileId, String revisionId, DataType type) throws Exception;

    /**
     * Returns the download URL used to open a CloudReadStream, plus the revision openStream passes
     * back.
     */
    protected abstract Files.UrlAndRevision urlAndRevision(FileId fileId, DataType dataType, String leaseId) throws Exception;

    protected abstract String url(FileId fileId, DataType dataType, String leaseId) throws Exception;
}
