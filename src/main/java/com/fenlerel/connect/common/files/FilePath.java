/*
 * Pairs a FileId with a storage path string and an optional size, in a plain holder with getters,
 * setters and toString.
 */
package com.fenlerel.connect.common.files;

public class FilePath {
	private FileId id;
	private String path;
    private Long size;

    public FilePath() {}
    /**
     * Ignores v and sets an id built from an empty string and a fixed path pattern. size stays
     * null, so callers reading getSize must handle a null Long.
     */
    public FilePath(String v) {
        id = new FileId("");
        path = "gs://<bucketname>/<path>/<to>/<bin>";
    }

    public FilePath(FileId id, String path, Long size) {
        this.id = id;
        this.path = path;
        this.size = size;
    }

    public FileId getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public Long getSize() {
		return size;
	}

	public void setId(FileId id) {
		this.id = id;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSize(Long size) {
		this.size = size;
	}

    @Override
    public String toString() {
        return "FilePath{" +
                "id=" + id +
                ", path='" + path + '\'' +
                ", size=" + size +
                '}';
    }
}
