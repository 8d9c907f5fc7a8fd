/*
 * Describes one file conversion job: where the input comes from, where the output goes, and which
 * engines to prefer. The static factories in Builder fill exactly one source field (a URL, an
 * existing FileId, or a source format for uploaded content), an optional destination parent and a
 * filename. They wrap the single engine preference in a one-element list. The target format, test
 * flags and the zip-on-multiple-files switch are only reachable through setters after
 * construction.
 */
package com.fenlerel.connect.common.fc;

import com.fenlerel.connect.common.files.FileId;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FileConvertRequest {

	/**
	 * Engine identifier strings; any of them can be passed as the enginePref argument of the
	 * Builder factories.
	 */
	public static final String CLOUDCONVERT = "ccv2";
	public static final String MCONVERT = "mconvert";
	public static final String PDFOCR = "pdfocr";
	public static final String ZAMZAR = "zamzar";

	/**
	 * Holds no state. Each factory calls the seven-argument constructor with dstFormat left null,
	 * so the target format must be set afterwards with setDstFormat when needed.
	 */
	public static class Builder {
		/**
		 * Source is an existing file, so srcUrl, srcFormat and dstParentId stay null. A null
		 * enginePref still yields a one-element list holding null, since singletonList accepts
		 * null.
		 */
		public static FileConvertRequest srcDriveDstDownload(
				FileId srcId,
				String dstFilename,
				String enginePref
		) {
			return new FileConvertRequest(
					null,
					srcId,
					null,
					dstFilename,
					null,
					null,
					Collections.singletonList(enginePref)
			);
		}

		public static FileConvertRequest srcDriveDstDrive(
				FileId srcId,
				FileId dstParentId,
				String dstFilename,
				String enginePref
		) {
			return new FileConvertRequest(
					null,
					srcId,
					dstParentId,
					dstFilename,
					null,
					null,
					Collections.singletonList(enginePref)
			);
		}

		public static FileConvertRequest srcUrlDstDownload(
				String srcUrl,
				String dstFilename,
				String enginePref
		) {
			return new FileConvertRequest(
					srcUrl,
					null,
					null,
					dstFilename,
					null,
					null,
					Collections.singletonList(enginePref)
			);
		}

		public static FileConvertRequest srcUrlDstDrive(
				String srcUrl,
				FileId dstParentId,
				String dstFilename,
				String enginePref
		) {
			return new FileConvertRequest(
					srcUrl,
					null,
					dstParentId,
					dstFilename,
					null,
					null,
					Collections.singletonList(enginePref)
			);
		}

		/**
		 * Source is content supplied separately and described only by srcFormat, so both srcUrl
		 * and srcId stay null.
		 */
		public static FileConvertRequest srcUploadDstDownload(
				String srcFormat,
				String dstFilename,
				String enginePref
		) {
			return new FileConvertRequest(
					null,
					null,
					null,
					dstFilename,
					srcFormat,
					null,
					Collections.singletonList(enginePref)
			);
		}

		public static FileConvertRequest srcUploadDstDrive(
				String srcFormat,
				FileId dstParentId,
				String dstFilename,
				String enginePref
		) {
			return new FileConvertRequest(
					null,
					null,
					dstParentId,
					dstFilename,
					srcFormat,
					null,
					Collections.singletonList(enginePref)
			);
		}

	}

	private String srcUrl;
	private FileId srcId;
	private FileId dstParentId;
	private String dstFilename;
	private String srcFormat;
	private String dstFormat;
	/**
	 * Lists built by the Builder are immutable singletons, so callers must replace the list
	 * through setEnginePrefs rather than add to it.
	 */
	private List<String> enginePrefs;
	/**
	 * Defaults to true and no constructor touches it, so a new request zips multiple outputs
	 * unless the setter changes it.
	 */
	private boolean singleZipWhenMultiFiles = true;
	private Set<String> testFlags;

	public FileConvertRequest() {
	}

	public String getDstFilename() {
		return dstFilename;
	}

	public String getDstFormat() {
		return dstFormat;
	}

	public FileId getDstParentId() {
		return dstParentId;
	}

	public List<String> getEnginePrefs() {
		return enginePrefs;
	}

	public String getSrcFormat() {
		return srcFormat;
	}

	public FileId getSrcId() {
		return srcId;
	}

	public String getSrcUrl() {
		return srcUrl;
	}

	public Set<String> getTestFlags() {
		return testFlags;
	}

	/**
	 * When input consist of several files, return a zip archive in the output
	 */
	public boolean isSingleZipWhenMultiFiles() {
		return singleZipWhenMultiFiles;
	}

	public void setDstFilename(String dstFilename) {
		this.dstFilename = dstFilename;
	}

	public void setDstFormat(String dstFormat) {
		this.dstFormat = dstFormat;
	}

	public void setDstParentId(FileId dstParentId) {
		this.dstParentId = dstParentId;
	}

	/**
	 * Unlike the other setters, returns this so it can be chained onto a Builder factory call.
	 */
	public FileConvertRequest setEnginePrefs(List<String> enginePrefs) {
		this.enginePrefs = enginePrefs;
		return this;
	}

	public void setSingleZipWhenMultiFiles(boolean singleZipWhenMultiFiles) {
		this.singleZipWhenMultiFiles = singleZipWhenMultiFiles;
	}

	public void setSrcFormat(String srcFormat) {
		this.srcFormat = srcFormat;
	}

	public void setSrcId(FileId srcId) {
		this.srcId = srcId;
	}

	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}

	public void setTestFlags(Set<String> testFlags) {
		this.testFlags = testFlags;
	}

	@Override
	public String toString() {
		// Omits srcFormat, dstFormat, testFlags and the zip switch.
		return "FileConvertRequest{" +
				"srcUrl='" + srcUrl + '\'' +
				", srcId=" + srcId +
				", dstParentId=" + dstParentId +
				", dstFilename='" + dstFilename + '\'' +
				", enginePrefs=" + enginePrefs +
				'}';
	}

	public FileConvertRequest(
			String srcUrl,
			FileId srcId,
			FileId dstParentId,
			String dstFilename,
			String srcFormat,
			String dstFormat,
			List<String> enginePrefs
	) {
		this.srcUrl = srcUrl;
		this.srcId = srcId;
		this.dstParentId = dstParentId;
		this.dstFilename = dstFilename;
		this.srcFormat = srcFormat;
		this.dstFormat = dstFormat;
		this.enginePrefs = enginePrefs;
	}
}
