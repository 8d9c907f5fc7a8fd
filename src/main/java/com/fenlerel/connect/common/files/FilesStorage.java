/*
 * Holds a storage quota as two byte counts, maximum and current size. Nothing here checks that
 * size stays within maximum.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.util.SizeUnit;

public class FilesStorage {

	private long maximum;
	private long size;


	public FilesStorage() {

	}

	public long getMaximum() {
		return maximum;
	}

	public long getSize() {
		return size;
	}

	public void setMaximum(long maximum) {
		this.maximum = maximum;
	}

	public void setSize(long size) {
		this.size = size;
	}

    /**
     * size is half of maximum by integer division, so an odd maximum rounds down; for example, 7
     * gives 3.
     */
    public FilesStorage(String v) {
        maximum = SizeUnit.mb.toBytes(1024);
        size = maximum / 2;
    }

    public FilesStorage(long maximum, long size) {
        this.maximum = maximum;
        this.size = size;
    }

    @Override
    public String toString() {
        return "Storage{" +
                "maximum=" + maximum +
                ", size=" + size +
                '}';
    }
}
