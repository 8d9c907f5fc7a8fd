/*
 * Adds a thumbnail status to the url and revision pair inherited from Files.UrlAndRevision.
 * toString reads all three through getters, so it shows whatever the parent currently holds.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.api.Files;

public class ThumbResult extends Files.UrlAndRevision {

    private ThumbStatus status;

    public ThumbResult() {}

    public ThumbResult(String url, String revision, ThumbStatus status) {
        super(url, revision);
        this.status = status;
    }

    public ThumbStatus getStatus() {
        return status;
    }

    public void setStatus(ThumbStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "ThumbResult{"
                + "url='"
                + getUrl()
                + '\''
                + ", revision='"
                + getRevision()
                + '\''
                + ", status="
                + getStatus()
                + '}';
    }

    /**
     * Three states the thumbnail can report: ready, still being produced or failed.
     */
    public enum ThumbStatus {
        ok, pending, error
    }

}
