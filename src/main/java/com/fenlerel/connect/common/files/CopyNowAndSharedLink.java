/*
 * Pairs a FileResult with a public share link; unlike CopyJobAndSharedLink, it holds a file result
 * rather than a job id.
 */
package com.fenlerel.connect.common.files;

public class CopyNowAndSharedLink {
	private FileResult fileResult;
	private String publicShareLink;

	public CopyNowAndSharedLink() {
	}

	public CopyNowAndSharedLink(FileResult fileResult, String publicShareLink) {
		this.fileResult = fileResult;
		this.publicShareLink = publicShareLink;
	}

	public FileResult getFileResult() {
		return fileResult;
	}

	public String getPublicShareLink() {
		return publicShareLink;
	}

	public void setFileResult(FileResult fileResult) {
		this.fileResult = fileResult;
	}

	public void setPublicShareLink(String publicShareLink) {
		this.publicShareLink = publicShareLink;
	}

}
