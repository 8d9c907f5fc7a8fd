/*
 * Paging options for a listing: a cursor, a page size and an order string. Static normalize
 * helpers supply an object when none is given and cap its size.
 */
package com.fenlerel.connect.common.files;

public class ListOptions {
    /**
     * Size kept by the no-argument constructor until a setter changes it.
     */
    private static final int DEFAULT_SIZE = -1;
	private int size = DEFAULT_SIZE;
	private String cursor;
    private String order;

    public ListOptions() {
    }

    public ListOptions(String v) {
        cursor = "nextCursor";
        order = null;
        size = 100;
    }


    public ListOptions(String cursor, int size) {
		this.cursor = cursor;
		this.size = size;
	}

	public String getCursor() {
		return cursor;
	}

    public String getOrder() {
        return order;
    }

    public int getSize() {
		return size;
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

    public void setOrder(String order) {
        this.order = order;
    }

    public void setSize(int size) {
		this.size = size;
	}

	public static ListOptions normalize(ListOptions options) {
		return normalize(options, 100);
	}

	/**
	 * Returns options itself when it is non-null, ignoring size. Only a null input gets a new
	 * object, with a null cursor and the given size.
	 */
	public static ListOptions normalize(ListOptions options, int size) {
		return options == null ? new ListOptions(null, size) : options;
	}

	/**
	 * Caps the size in place on the caller's object: a size of 500 with maxSize 200 becomes 200. A
	 * default of -1 is below any positive cap and passes through unchanged.
	 */
	public static ListOptions normalize(ListOptions options, int size, int maxSize) {
		options = normalize(options, size);
		if (options.getSize() > maxSize)
			options.setSize(maxSize);
		return options;
	}
}
