/*
 * Records the outcome of one file operation: an operation id, the bytes moved, the count of
 * entries processed, start and completion times, an optional error code with details, and the
 * FileId of the root result. Values arrive through the full constructor or the setters and are
 * read back through getters. Nothing here computes, checks or relates the values to one another.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.ApiErrorCode;

import java.util.Date;

public class FileOpProgress {
	private long opId;
	private long bytesTransaction;
	private int numFileEntriesProcessed;
	private ApiErrorCode errorCode;
	private String errorDetails;
	private Date started;
	private Date completed;
    private FileId rootResult;

    public FileOpProgress() {}
	/**
	 * Ignores v and fills fixed counters. Both dates are read from the clock during construction,
	 * so they are equal to within milliseconds. errorCode, errorDetails and rootResult stay null.
	 */
	public FileOpProgress(String v) {
	    opId = 123456789;
        bytesTransaction = 123456789;
        numFileEntriesProcessed = 3;
        started = new Date();
        completed = new Date();
    }


    /**
     * Sets every field except rootResult, which stays null until setRootResult is called.
     */
    public FileOpProgress(long opId, long bytesTransaction, int numFileEntriesProcessed, Date started, Date completed, ApiErrorCode errorCode, String errorDetails) {
        this.opId = opId;
        this.bytesTransaction = bytesTransaction;
        this.numFileEntriesProcessed = numFileEntriesProcessed;
        this.errorCode = errorCode;
        this.started = started;
        this.completed = completed;
        this.errorDetails = errorDetails;
    }

    public long getBytesTransaction() {
		return bytesTransaction;
	}

	public Date getCompleted() {
		return completed;
	}

	public ApiErrorCode getErrorCode() {
		return errorCode;
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	public int getNumFileEntriesProcessed() {
		return numFileEntriesProcessed;
	}

	public long getOpId() {
		return opId;
	}

    public FileId getRootResult() {
        return rootResult;
    }

    public Date getStarted() {
		return started;
	}

	public void setBytesTransaction(long bytesTransaction) {
		this.bytesTransaction = bytesTransaction;
	}

	public void setCompleted(Date completed) {
		this.completed = completed;
	}

	public void setErrorCode(ApiErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}

	public void setNumFileEntriesProcessed(int numFileEntriesProcessed) {
		this.numFileEntriesProcessed = numFileEntriesProcessed;
	}

	public void setOpId(long opId) {
		this.opId = opId;
	}

    public void setRootResult(FileId rootResult) {
        this.rootResult = rootResult;
    }

    public void setStarted(Date started) {
		this.started = started;
	}

	/**
	 * Lists every field except rootResult. A null errorDetails prints as 'null' inside the quotes.
	 */
	@Override
	public String toString() {
		return "FileOpProgress{" +
				"opId=" + opId +
				", bytesTransaction=" + bytesTransaction +
				", numFileEntriesProcessed=" + numFileEntriesProcessed +
				", errorCode=" + errorCode +
				", errorDetails='" + errorDetails + '\'' +
				", started=" + started +
				", completed=" + completed +
				'}';
	}
}
