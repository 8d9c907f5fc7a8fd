/*
 * Carries the stored facts about one revision of a file: identity, author, size, checksums,
 * content type, thumbnail presence, position index, timestamps and the account and device behind
 * it. Instances are filled either all at once through the full constructor, field by field through
 * setters, or with fixed sample values through the label constructor.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.util.SizeUnit;

import java.util.Date;
import java.util.UUID;

public class Revision {

    private String id;

    private Date created;

    private String creator;

    /**
     * Primitive, so it reads 0 rather than null when never set.
     */
    private long size;

    /**
     * Kept separately from md5; neither value is checked or computed here, both are taken as
     * given.
     */
    private String hash;

    private String md5;

    private String contentType;

    private boolean hasThumb;

    /**
     * Boxed Integer, so null means no index was supplied.
     */
    private Integer idx;

    private Date modified;

    private RevisionMetadata metadata;

    public Revision() {}

    public Revision(String id, Date created, String creator, long size,
            String hash, String md5, String contentType, boolean hasThumb,
            Integer idx, Date modified, RevisionMetadata metadata) {
        this.id = id;
        this.created = created;
        this.creator = creator;
        this.size = size;
        this.hash = hash;
        this.md5 = md5;
        this.contentType = contentType;
        this.hasThumb = hasThumb;
        this.idx = idx;
        this.modified = modified;
        this.metadata = metadata;
    }

    /**
     * Fills a random UUID id, the current time, a fixed creator account, a size of one megabyte as
     * converted by SizeUnit.mb, an image content type and no thumbnail; the label argument does
     * not feed any field. hash, md5, idx, modified and metadata stay null.
     */
    public Revision(String label) {
        this.id = UUID.randomUUID().toString();
        this.created = new Date();
        this.creator = "user@test.com";
        this.size = SizeUnit.mb.toBytes(1L);
        this.contentType = "image/jpg";
        this.hasThumb = false;
    }

    public String getContentType() {
        return contentType;
    }

    public Date getCreated() {
        return created;
    }

    public String getCreator() {
        return creator;
    }

    public String getHash() {
        return hash;
    }

    public String getId() {
        return id;
    }

    public Integer getIdx() {
        return idx;
    }

    public String getMd5() {
        return md5;
    }

    public RevisionMetadata getMetadata() {
        return metadata;
    }

    public Date getModified() {
        return modified;
    }

    public long getSize() {
        return size;
    }

    public boolean isHasThumb() {
        return hasThumb;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setHasThumb(boolean hasThumb) {
        this.hasThumb = hasThumb;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setMetadata(RevisionMetadata metadata) {
        this.metadata = metadata;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * hash and md5 are left out of this text, so two revisions that differ only in checksums print
     * the same.
     */
    public String toString() {
        return "Revision{"
                + "id='"
                + id
                + '\''
                + ", created="
                + created
                + ", creator='"
                + creator
                + '\''
                + ", size="
                + size
                + ", contentType='"
                + contentType
                + '\''
                + ", hasThumb="
                + hasThumb
                + ", idx="
                + idx
                + ", modified="
                + modified
                + ", metadata="
                + metadata
                + '}';
    }

}
