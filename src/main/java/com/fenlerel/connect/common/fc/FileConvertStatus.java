/*
 * Reports the state and outcome of a file conversion job: status and error, timing, the engine
 * used, and the upload location. Results can be fetched either as separate URLs and FileIds or as
 * one zip. The full constructor fills the core fields, while the zip fields and numResultFiles are
 * set only through setters. failovers and supportedEngines start as empty collections, so reading
 * them returns non-null values unless a setter passes null.
 */
package com.fenlerel.connect.common.fc;

import com.fenlerel.connect.common.files.FileId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileConvertStatus {
	private String id;
	private FileConvertStatusType status;
	private FileConvertErrorType error;
	private String errorDetails;
	private Date started;
	private Date finished;
	private String engine;
	private String uploadUrl;
	private List<String> downloadUrls;
	private List<FileId> fileIds;
	private String zipDownloadUrl;
	private FileId zipFileId;
	/**
	 * Valid if fileIds are empty/null, otherwise we should compute that locally
	 */
	public int numResultFiles;
	/**
	 * Valid for status error only. If we asked, for instance, for both pdfocr and zamzar we might have failed with
	 * pdfocr but the failover method succeeded.
	 */
	private Map<String, String> failovers = new HashMap<>();
	/**
	 * Obtained upon check of the engines
	 */
	private List<String> supportedEngines = new ArrayList<>();

	public FileConvertStatus() {
	}

	/**
	 * Builds an already-finished error status. started and finished both get the current time, so
	 * the job shows zero duration, and id, uploadUrl, downloadUrls, fileIds and engine are null.
	 */
	public FileConvertStatus(FileConvertErrorType error, String errorDetails) {
		this(
				null,
				FileConvertStatusType.error,
				error,
				errorDetails,
				new Date(),
				new Date(),
				null,
				null,
				null,
				null
		);
	}

	/**
	 * Four parameters are Strings (id, errorDetails, uploadUrl, engine), so the compiler cannot
	 * catch them being passed in the wrong order. zipDownloadUrl, zipFileId and numResultFiles are
	 * left at their defaults.
	 */
	public FileConvertStatus(
			String id,
			FileConvertStatusType status,
			FileConvertErrorType error, String errorDetails,
			Date started,
			Date finished,
			String uploadUrl,
			List<String> downloadUrls,
			List<FileId> fileIds,
			String engine
	) {
		this.id = id;
		this.status = status;
		this.error = error;
		this.errorDetails = errorDetails;
		this.started = started;
		this.finished = finished;
		this.uploadUrl = uploadUrl;
		this.downloadUrls = downloadUrls;
		this.fileIds = fileIds;
		this.engine = engine;
	}

	public List<String> getDownloadUrls() {
		return downloadUrls;
	}

	public String getEngine() {
		return engine;
	}

	public FileConvertErrorType getError() {
		return error;
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	public Map<String, String> getFailovers() {
		return failovers;
	}

	public List<FileId> getFileIds() {
		return fileIds;
	}

	public Date getFinished() {
		return finished;
	}

	public String getId() {
		return id;
	}

	public int getNumResultFiles() {
		return numResultFiles;
	}

	public Date getStarted() {
		return started;
	}

	public FileConvertStatusType getStatus() {
		return status;
	}

	public List<String> getSupportedEngines() {
		return supportedEngines;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public String getZipDownloadUrl() {
		return zipDownloadUrl;
	}

	public FileId getZipFileId() {
		return zipFileId;
	}

	public void setDownloadUrls(List<String> downloadUrls) {
		this.downloadUrls = downloadUrls;
	}

	public void setEngine(String engine) {
		this.engine = engine;
	}

	public void setError(FileConvertErrorType error) {
		this.error = error;
	}

	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}

	/**
	 * Replaces the map object itself, so entries added through a map returned earlier by
	 * getFailovers no longer belong to this status.
	 */
	public void setFailovers(Map<String, String> failovers) {
		this.failovers = failovers;
	}

	public void setFileIds(List<FileId> fileIds) {
		this.fileIds = fileIds;
	}

	public void setFinished(Date finished) {
		this.finished = finished;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNumResultFiles(int numResultFiles) {
		this.numResultFiles = numResultFiles;
	}

	public void setStarted(Date started) {
		this.started = started;
	}

	public void setStatus(FileConvertStatusType status) {
		this.status = status;
	}

	public void setSupportedEngines(List<String> supportedEngines) {
		this.supportedEngines = supportedEngines;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void setZipDownloadUrl(String zipDownloadUrl) {
		this.zipDownloadUrl = zipDownloadUrl;
	}

	public void setZipFileId(FileId zipFileId) {
		this.zipFileId = zipFileId;
	}

	@Override
	public String toString() {
		// Includes every field except supportedEngines.
		return "FileConvertStatus{" +
				"id='" + id + '\'' +
				", status=" + status +
				", error=" + error +
				", errorDetails='" + errorDetails + '\'' +
				", started=" + started +
				", finished=" + finished +
				", engine='" + engine + '\'' +
				", uploadUrl='" + uploadUrl + '\'' +
				", downloadUrls=" + downloadUrls +
				", fileIds=" + fileIds +
				", zipDownloadUrl='" + zipDownloadUrl + '\'' +
				", zipFileId=" + zipFileId +
				", numResultFiles=" + numResultFiles +
				", failovers=" + failovers +
				'}';
	}
}
