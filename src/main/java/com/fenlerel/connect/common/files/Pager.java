/*
 * Holds one page of items together with the cursor for the next page, and drives a simple
 * print-every-page loop. browseAll starts with a null cursor, asks a PageLoader for a page, prints
 * it, then feeds that page's cursor back into the loader. The loop ends only when a loaded page
 * reports a null cursor, so the loader decides when paging is over. print and toString render the
 * same layout: one item per line, then the cursor.
 */
package com.fenlerel.connect.common.files;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Pager<T> {

    /**
     * Each pass reads the cursor from the page it just printed, so the order load, print, read
     * cursor must hold for every page to appear exactly once.
     */
    public static void browseAll(PageLoader pageLoader) throws Throwable {
        String cursor = null;
        do {
            Pager<?> pager = pageLoader.load(cursor);
            pager.print(System.out);
            cursor = pager.getCursor();
        } while (cursor != null);
    }

    public interface PageLoader {

        /**
         * Receives null for the first page and afterwards whatever cursor the previous page
         * returned.
         */
        Pager<?> load(String cursor) throws Throwable;

    }

    private List<T> items;

    private String cursor;

    public Pager() {}

    /**
     * Builds ten items with a fixed non-null cursor; when type equals the simple class name
     * "SharedFileResult" each item is a SharedFileResult with an empty label, otherwise items are
     * FileResults labelled test0 through test9.
     */
    public Pager(String type) {
        this.cursor = "encodedCursorString";
        this.items = new ArrayList<>();
        for (int k = 0; k < 10; k++) {
            if (SharedFileResult.class.getSimpleName().equals(type)) {
                T t = (T) new SharedFileResult("");
                items.add(t);
            } else {
                T t = (T) new FileResult("test" + k);
                items.add(t);
            }
        }
    }

    public Pager(List<T> items, String cursor) {
        this.items = items;
        this.cursor = cursor;
    }

    public String getCursor() {
        return cursor;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * String.valueOf prints "null" for null items instead of throwing.
     */
    public void print(PrintStream out) {
        for (T item : items) {
            out.println(String.valueOf(item));
        }
        out.println("cursor = " + cursor);
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (T item : items) {
            sb.append(item).append("\n");
        }
        sb.append("cursor = ").append(cursor);
        return sb.toString();
    }

}
