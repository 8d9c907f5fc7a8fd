/*
 * A read-only result bean. The no-argument constructor leaves every field at its default for a
 * mapper to fill, and getters expose the upload target: url with method, in pieces of chunk bytes,
 * plus the file id and the resulting revision.
 */
package com.fenlerel.connect.common.files;

/**
 * Where and how to upload the data of a new stream, in chunks of the given size, and the
 * revision that committing it will make.
 */
public class StreamCreateResponse {
    private long chunk;
    private String url;
    private String method;
    private FileId id;
    private String revisionId;
    private boolean headChanged;

    /**
     * Leaves every field zero, false or null.
     */
    public StreamCreateResponse() {}

    // sample for the docs
    public StreamCreateResponse(String v) {
        this.chunk = 1024 * 1024;
        this.url = "https://upload.example.com/" + v;
        this.method = "PUT";
        this.id = new FileId("test");
        this.revisionId = "1";
    }

    public long getChunk() {
        return chunk;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public FileId getId() {
        return id;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public boolean isHeadChanged() {
        return headChanged;
    }
}
