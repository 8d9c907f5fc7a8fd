/*
 * Uploads an input stream of unknown length to one URL as a series of PUT requests of at most 16
 * MB each, each carrying a Content-Range header. upload fills one reused buffer through
 * readChunkBytes, builds the range from running byte totals, sends the chunk through
 * sendChunkBytes, and reports the running total to a Listener after each request.
 */
package com.fenlerel.connect.common.files.io;

import com.fenlerel.connect.common.util.UtilLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ChunkedUtil {

    /**
     * Keeps reading until the buffer is full or the stream ends; a short final read is returned
     * negated so the caller knows it was the last chunk, e.g. 100 bytes then end of stream gives
     * -100, and an already exhausted stream gives 0.
     */
    private static int readChunkBytes(InputStream is, byte[] buffer) throws IOException {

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
     * Sends one PUT request per chunk. The response code is read so the request completes, and an
     * error status raises an IOException.
     */
    private static void sendChunkBytes(String url, byte[] buff, int toSend, String contentRange) throws IOException {

        URL address = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) address.openConnection();

        connection.setRequestProperty("Content-Range", contentRange);
        connection.setRequestMethod("PUT");

        // The read timeout is two minutes and the connect timeout twenty seconds, converted to the
        // int milliseconds HttpURLConnection takes.
        int timeout = (int) TimeUnit.MINUTES.toMillis(2);
        connection.setReadTimeout(timeout);

        int timeoutConnection = (int) TimeUnit.SECONDS.toMillis(20);
        connection.setConnectTimeout(timeoutConnection);

        connection.setUseCaches(false);

        connection.setDoOutput(true);

        OutputStream printout = new DataOutputStream(connection.getOutputStream());
        UtilLogger.log("writing chunk", toSend, "to", url);

        printout.write(buff, 0, toSend);
        printout.flush();
        printout.close();

        int responseCode = connection.getResponseCode();
        connection.disconnect();
        if (responseCode >= 400) {
            throw new IOException("Chunk upload failed with status " + responseCode);
        }
    }

    /**
     * Receives the cumulative byte count after each chunk request; DEFAULT ignores it and is used
     * when upload gets null.
     */
    public interface Listener {
        Listener DEFAULT = new Listener() {
            @Override
            public void sent(long bytes) {
            }
        };

        void sent(long bytes);
    }

    static public boolean upload(String url, InputStream is, Listener listener) throws IOException {

        if (listener == null) {
            listener = Listener.DEFAULT;
        }

        // chunks of 16 MB
        byte[] buff = new byte[16777216];

        long prev = 0; // previous total bytes uploaded
        long crt = 0;  // current total bytes uploaded

        while (true) {
            int bytesRead = readChunkBytes(is, buff);
            String contentRange;
            if (bytesRead < 0) {
                // A final short chunk fixes the total: for a 16777316-byte stream the second read
                // returns -100, giving bytes 16777216-16777315/16777316.
                contentRange = "bytes " + prev + "-" + (prev - bytesRead - 1) + "/" + (crt - bytesRead);
            } else {
                if (bytesRead > 0) {
                    // A full chunk leaves the total open as *.
                    contentRange = "bytes " + prev + "-" + (prev + bytesRead - 1) + "/" + "*";
                } else {
                    contentRange = "bytes */" + crt;
                }
            }
            sendChunkBytes(url, buff, Math.abs(bytesRead), contentRange);

            prev += Math.abs(bytesRead);
            crt += Math.abs(bytesRead);
            listener.sent(crt);

            // Only a full 16 MB read keeps looping; a negative or zero count ends the loop after
            // its request is sent.
            if (bytesRead < 16777216L) {
                break;
            }
        }

        return true;
    }
}
