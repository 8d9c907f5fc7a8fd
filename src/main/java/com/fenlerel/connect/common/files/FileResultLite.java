/*
 * A compact file record built on FileId. It holds size, the created, modified and write-operation
 * timestamps, content type, a directory flag, description, md5, hash and head revision, all set
 * and read through plain accessors. It overrides isDir so that the flag stored here answers the
 * inherited question.
 */
package com.fenlerel.connect.common.files;

import java.util.Date;

public class FileResultLite extends FileId {
	private static final long serialVersionUID = -4947351963110291412L;
	/**
	 * Primitive, so an object whose size was never set reports 0 rather than null.
	 */
	private long size;
	private Date modified;
	private Date created;
	private String contentType;
	private boolean isDir;
	private String description;
	private String md5;
	private String hash;
    private Date writeOpTimestamp;
	private String headRevision;

	public FileResultLite() {}
	/**
	 * Passes v to FileId; every field declared here keeps its default of 0, false or null.
	 */
	public FileResultLite(String v) {
		super(v);
	}

    public String getContentType() {
        return contentType;
    }

    public Date getCreated() {
		return created;
	}

    public String getDescription() {
        return description;
    }

	public String getHash() {
		return hash;
	}

	public String getHeadRevision() {
		return headRevision;
	}

	public String getMd5() {
		return md5;
	}

	public Date getModified() {
		return modified;
	}

	public long getSize() {
		return size;
	}

    public Date getWriteOpTimestamp() {
        return writeOpTimestamp;
    }

    /**
     * Returns the field written by setDir rather than anything FileId would answer.
     */
    @Override
    public boolean isDir() {
        return isDir;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDir(boolean dir) {
        isDir = dir;
    }

    public void setHash(String hash) {
		this.hash = hash;
	}

	public void setHeadRevision(String headRevision) {
		this.headRevision = headRevision;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

    public void setSize(long size) {
        this.size = size;
    }

    public void setWriteOpTimestamp(Date writeOpTimestamp) {
        this.writeOpTimestamp = writeOpTimestamp;
    }

    /**
     * Static accessor that exposes the serialization version constant.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
