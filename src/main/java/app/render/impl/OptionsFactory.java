/*
 * create hands out one shared instance, built on first use and dropped by reset. Each connection
 * it makes opens a URL, sends the request at once, and exposes the content type and a body stream.
 */
package app.render.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import download.HttpConnection;
import search.SearchOptions;

/**
 * The network settings of pronunciation searches: plain HTTP GETs through HttpURLConnection.
 */
public class OptionsFactory implements SearchOptions {
    private static OptionsFactory options;

    public static SearchOptions create() {
        if (options == null)
            options = new OptionsFactory();
        return options;
    }

    public static void reset() {
        options = null;
    }

    @Override
    public HttpConnection createConnection() {
        return new Connection();
    }

    static class Connection implements HttpConnection {
        private HttpURLConnection connection;

        @Override
        public void request(String url) throws IOException {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Reading the response code sends the request and reads the headers, so network
            // failures throw here rather than later.
            connection.getResponseCode();
        }

        @Override
        public String getContentType() {
            return connection.getContentType();
        }

        @Override
        public InputStream openStream() throws IOException {
            // For an error status getErrorStream gives the body, so error pages are read too
            // instead of getInputStream throwing.
            InputStream error = connection.getErrorStream();
            return error != null ? error : connection.getInputStream();
        }

        @Override
        public void closeConnection() {
            // request must have been called first, since connection is set only there.
            connection.disconnect();
        }
    }
}
