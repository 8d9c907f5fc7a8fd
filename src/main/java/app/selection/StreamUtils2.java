/*
 * Copies one stream into another in 4 KB chunks and reports how many bytes were copied; neither
 * stream is closed.
 */
package app.selection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils2 {

    /**
     * Reads until read returns -1 and writes only the n bytes each read filled; an empty input
     * returns 0.
     */
    public static long copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

}
