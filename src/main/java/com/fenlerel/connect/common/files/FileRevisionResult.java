/*
 * Presents one revision of a file as a FileResult, adding the revision's id, creator, index and
 * metadata. copy fills this object from a Revision and returns it, so a caller can write new
 * FileRevisionResult().copy(rev).
 */
package com.fenlerel.connect.common.files;

public class FileRevisionResult extends FileResult {
	private String id;
	private String creator;
	private Integer idx;
	private RevisionMetadata metadata;

    public FileRevisionResult() {
    }

    public FileRevisionResult(String s) {
        super(s);
    }

    public String getCreator() {
		return creator;
	}

	public String getId() {
		return id;
	}

	public Integer getIdx() {
		return idx;
	}

	public RevisionMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Overwrites the thumbnail flag, content type, dates, size, hashes and the four revision
	 * fields from rev. Other inherited fields keep their current values. A null rev throws
	 * NullPointerException at the first call.
	 */
	public FileRevisionResult copy(Revision rev) {
		setHasThumbnail(rev.isHasThumb());
		setContentType(rev.getContentType());
		setCreated(rev.getCreated());
		setModified(rev.getModified());
		setSize(rev.getSize());
		setHash(rev.getHash());
		setMd5(rev.getMd5());
		setId(rev.getId());
		setCreator(rev.getCreator());
		setIdx(rev.getIdx());
		setMetadata(rev.getMetadata());
		return this;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIdx(Integer idx) {
		this.idx = idx;
	}

	public void setMetadata(RevisionMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Prints only the four fields declared here, none of the inherited file data.
	 */
	@Override
	public String toString() {
		return "FileRevisionResult{" +
				"id='" + id + '\'' +
				", creator='" + creator + '\'' +
				", idx=" + idx +
				", metadata=" + metadata +
				'}';
	}
}
