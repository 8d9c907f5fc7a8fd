package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.ShareAccess;

import java.util.Date;

/**
 * A FileId with stored metadata; its isDir comes from a stored flag, not from the name.
 */
public class FileInfo extends FileId {
	private static final long serialVersionUID = -1026777296098643679L;

	public static Long getWriteOpTimestampMillis(FileInfo child) {
		// Returns -1 when no timestamp is set, so callers comparing times must handle -1.
		return child.getWriteOpTimestamp() != null ? child.getWriteOpTimestamp().getTime() : -1;
	}

	private boolean isDir;
	private long size;
	private Date modified;
	private Date created;
	private String md5;
	private String hash;

	private String accessOwn;
	private String accessParent;
	// Own and parent could be linked with AND/OR when we need many access
	// parents

	/**
	 * TestLinks shouldn't have fileInfo so no generic for now
	 * 
	 * @see ShareAccess
	 */
	private ShareAccess publicAccess;
	private boolean publiclyShared;
	private String contentType;

	/**
	 * As the setter notes, precision depends on the DB and is often whole seconds.
	 */
	private Date writeOpTimestamp; // when this was last modified via write ops

	public FileInfo() {

	}

	/**
	 * Only for test
	 * 
	 * @param account
	 */
	public FileInfo(String account) {
		// Random test account and key, with a fixed content type.
		super(account);
		contentType = "image/jpg";
	}

	public String getAccessOwn() {
		return accessOwn;
	}

	public String getAccessParent() {
		return accessParent;
	}

	public String getContentType() {
		return contentType;
	}

	public Date getCreated() {
		return created;
	}

	public String getHash() {
		return hash;
	}

	public String getMd5() {
		return md5;
	}

	public Date getModified() {
		return modified;
	}

	public ShareAccess getPublicAccess() {
		return publicAccess;
	}

	public long getSize() {
		return size;
	}

	public Date getWriteOpTimestamp() {
		return writeOpTimestamp;
	}

	@Override
	public boolean isDir() {
		return isDir;
	}

	public boolean isPubliclyShared() {
		return publiclyShared;
	}

	public void setAccessOwn(String accessOwn) {
		this.accessOwn = accessOwn;
	}

	public void setAccessParent(String accessParent) {
		this.accessParent = accessParent;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public void setPublicAccess(ShareAccess publicAccess) {
		this.publicAccess = publicAccess;
	}

	public void setPubliclyShared(boolean publclyShared) {
		this.publiclyShared = publclyShared;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * WARNING: this timestamp is only as accurate as underlying DB
	 * implementation allows. It's usually not better than seconds.
	 */
	public void setWriteOpTimestamp(Date writeOpTimestamp) {
		this.writeOpTimestamp = writeOpTimestamp;
	}

}
