/*
 * Moves bytes between streams in 8 KB chunks. copy writes everything to the output and closes both
 * streams once the input ends. read collects the whole input and decodes it as UTF-8 without
 * closing it.
 */
package com.fenlerel.connect.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public static void copy(InputStream is, OutputStream os) throws IOException {
        copy(is, os, null);
    }

    public static interface Listener {

        void onProgress(long bytesRead);

    }

    public static String read(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte buf[] = new byte[8 * 1024];
        int read;
        while ((read = is.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, read);
        }
        return new String(bos.toByteArray(), "utf-8");
    }

    public static void copy(InputStream is, OutputStream os, Listener listener) throws IOException {
        byte buf[] = new byte[8 * 1024];
        int read;
        // The listener gets the bytes of this chunk only, not a running total.
        while ((read = is.read(buf, 0, buf.length)) != -1) {
            os.write(buf, 0, read);
            if (listener != null) {
                listener.onProgress(read);
            }
        }

        // Closing happens only after a full copy, so if a read or write throws, both streams stay
        // open for the caller.
        is.close();
        os.close();
    }
}
