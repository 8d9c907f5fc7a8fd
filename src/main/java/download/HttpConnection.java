/*
 * One GET per instance: request sends it, getContentType and openStream then read the reply, and
 * closeConnection releases it. Every step except the type lookup may throw IOException.
 */
package download;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP GET of a pronunciation search.
 */
public interface HttpConnection {
    void request(String url) throws IOException;

    /** The reply's content type, null when it has none. */
    String getContentType();

    /** The reply's body, also when the server answered with an error status. */
    InputStream openStream() throws IOException;

    void closeConnection() throws IOException;
}
