/*
 * Carries a search query, a page cursor and a page size. Nothing here checks or defaults the
 * values; size is 0 after the no-argument constructor.
 */
package com.fenlerel.connect.common.files;

public class SearchOptions {

    private String query;

    private String cursor;

    private int size;

    public SearchOptions() {}

    public SearchOptions(String query, String cursor, int size) {
        this.query = query;
        this.cursor = cursor;
        this.size = size;
    }

    public String getCursor() {
        return cursor;
    }

    public String getQuery() {
        return query;
    }

    public int getSize() {
        return size;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
