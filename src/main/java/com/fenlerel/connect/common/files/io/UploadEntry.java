/*
 * Holds what one upload needs: a content type, the stream to read, and its length, where -1 means
 * unknown and makes FilesIOUtil send the data in chunks instead of one request.
 */
package com.fenlerel.connect.common.files.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class UploadEntry {

    private String contentType;
    private InputStream inputStream;
    private long length;

    public UploadEntry() {
    }

    /**
     * Leaves the length at -1, the unknown marker.
     */
    public UploadEntry(String contentType, InputStream is) {
        this(contentType, is, -1);
    }

    /**
     * Encodes the text with the platform default charset; the length stays -1, so the text is sent
     * chunked.
     */
    public static UploadEntry text(String text) {
        return new UploadEntry("text/plain", new ByteArrayInputStream(text.getBytes()));
    }

    public UploadEntry(String contentType, InputStream is, long length) {
        this.contentType = contentType;
        this.inputStream = is;
        this.length = length;
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getLength() {
        return length;
    }

    /**
     * Keeps contentLength in its own field and never copies it into the base length, which stays
     * -1 from the two-argument constructor.
     */
    public static class WithLength extends UploadEntry {
        private long contentLength;

        public WithLength() {
            super();
        }

        public long getContentLength() {
            return contentLength;
        }

        public void setContentLength(Long contentLength) {
            this.contentLength = contentLength;
        }

        public WithLength(String contentType, InputStream is, long contentLength) {
            super(contentType, is);
            this.contentLength = contentLength;
        }

    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setLength(long length) {
        this.length = length;
    }

}
