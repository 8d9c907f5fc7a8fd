/*
 * Holds a FileId with a URL for the file's content and an optional size, through getters, setters
 * and toString.
 */
package com.fenlerel.connect.common.files;

/**
 * Class representing information about a file and its url.
 */
public class FileUrl {
	private FileId id;
	private String url;
	private Long size;

	public FileUrl() {}
	/**
	 * Ignores v and sets an id built from an empty string plus a fixed URL; size stays null.
	 */
	public FileUrl(String v) {
	    this.id = new FileId("");
	    url = "http://link-to-google-cloud-storage/path/to/binary";
    }

    /**
     * size is a Long, so null is accepted and stored as given.
     */
    public FileUrl(FileId id, String url, Long size) {
        this.id = id;
        this.url = url;
        this.size = size;
    }

    public FileId getId() {
		return id;
	}

	public Long getSize() {
		return size;
	}

	public String getUrl() {
		return url;
	}

	public void setId(FileId id) {
		this.id = id;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setUrl(String url) {
		this.url = url;
	}

    @Override
    public String toString() {
        return "FileUrl{" +
                "id=" + id +
                ", url='" + url + '\'' +
                ", size=" + size +
                '}';
    }
}
