/*
 * Carries one page of results as a list of items plus the cursor for the next page, and can map
 * itself to a page of another item type. Only the two-argument constructor sets the list. The
 * other two constructors leave it null, so getItems returns null and assertSize, toString and
 * transform then throw NullPointerException. assertSize returns this when the count matches, so it
 * can be chained in front of other calls.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.List;

public class PaginatedResults<T> {
    private String nextCursor;

    public PaginatedResults() {
    }

    public PaginatedResults<T> assertSize(int size) {
        // The message is built before the check, so this also needs items to be set. For example,
        // expecting 3 with 2 items gives "Unexpected result size; expected: 3; received: 2".
        return assertSize(size, "Unexpected result size; expected: " + size + "; received: " + getItems().size());
    }

    public List<T> getItems() {
        return items;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Result size: ")
            .append(this.items.size()).append("\n");
        for (T item : items) {
            sb.append(item).append("\n");
        }
        sb.append("nextCursor = ")
            .append(this.nextCursor);
        return sb.toString();
    }

    /**
     * Calls the transformer once per item, in list order, into a new ArrayList and keeps the same
     * nextCursor, so the source page is not changed.
     */
    public <B> PaginatedResults<B> transform(Transformer<T, B> transformer) {
        List<B> newItems = new ArrayList<B>();
        for (final T item : this.items) {
            newItems.add(transformer.transform(item));
        }
        return new PaginatedResults<B>(nextCursor, newItems);
    }

    public interface Filter<Q> {
        boolean accept(Q item);
    }

    public interface MultiTransformer<Q, R> {
        List<R> transform(List<Q> item);
    }

    public interface Transformer<Q, R> {
        R transform(Q item);
    }

    public interface TransformerAll<Q, R> {
        List<R> transform(List<? extends Q> item);
    }

    private List<T> items;

    public PaginatedResults(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    /**
     * Throws a plain RuntimeException carrying the caller's message when the count differs.
     */
    public PaginatedResults<T> assertSize(int size, String message) {
        if (getItems().size() == size) {
            return this;
        }
        throw new RuntimeException(message);
    }

    public PaginatedResults(String nextCursor, List<T> items) {
        this.nextCursor = nextCursor;
        this.items = items;
    }
}
