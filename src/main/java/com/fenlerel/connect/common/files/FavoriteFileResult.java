/*
 * Pairs a FileResult with a creation Date and an owner AccountProfile; all three are plain fields
 * with no checks, and all are null after the no-argument constructor.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;

import java.util.Date;

public class FavoriteFileResult {
	private FileResult fileResult;
	private Date created;
	private AccountProfile owner;

	public Date getCreated() {
		return created;
	}

	public FileResult getFileResult() {
		return fileResult;
	}

	public AccountProfile getOwner() {
		return owner;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setFileResult(FileResult fileResult) {
		this.fileResult = fileResult;
	}

	public void setOwner(AccountProfile owner) {
		this.owner = owner;
	}

	public FavoriteFileResult() {
	}

	public FavoriteFileResult(FileResult fileResult, Date created, AccountProfile owner) {
		this.fileResult = fileResult;
		this.created = created;
		this.owner = owner;
	}
}
