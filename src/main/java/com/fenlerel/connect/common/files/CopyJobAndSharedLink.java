/*
 * Pairs the numeric id of a copy job with a public share link and the FileId of the copy's
 * destination.
 */
package com.fenlerel.connect.common.files;

public class CopyJobAndSharedLink {
	/**
	 * Boxed Long, so it can be null, for example after the no-argument constructor.
	 */
	private Long jobId;
	private String publicShareLink;
	private FileId destination;

	public CopyJobAndSharedLink() {
	}

	public CopyJobAndSharedLink(Long jobId, String publicShareLink, FileId destination) {
		this.jobId = jobId;
		this.publicShareLink = publicShareLink;
		this.destination = destination;
	}

	public FileId getDestination() {
		return destination;
	}

	public Long getJobId() {
		return jobId;
	}

	public String getPublicShareLink() {
		return publicShareLink;
	}

	public void setDestination(FileId destination) {
		this.destination = destination;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public void setPublicShareLink(String publicShareLink) {
		this.publicShareLink = publicShareLink;
	}

}
