/*
 * Holds the paging and ordering settings for a listing of sub keys: the field to order by, a page
 * size, a cursor string and two flags. It is a mutable bean with a no-argument constructor,
 * setters, a full constructor and a one-String constructor that fills preset values. No value is
 * checked, so a size of zero or a null cursor is stored as given.
 */
package com.fenlerel.connect.common.beans;

import java.util.UUID;

public class ListSubKeysSortOptions {
    /**
     * The constants are lower case, so name() and valueOf use exactly these spellings.
     */
    public enum SubKeysSortingOrder {activationDate, renewed, active}

    private SubKeysSortingOrder order;
    private int size;
    private String cursor;
    private boolean orderFirst;
    private boolean asc;

    public ListSubKeysSortOptions() {
    }

    public String getCursor() {
        return this.cursor;
    }

    public SubKeysSortingOrder getOrder() {
        return this.order;
    }

    public int getSize() {
        return this.size;
    }

    public boolean isAsc() {
        return this.asc;
    }

    public boolean isOrderFirst() {
        return this.orderFirst;
    }

    public void setAsc(boolean xiAsc) {
        this.asc = xiAsc;
    }

    public void setCursor(String xiCursor) {
        this.cursor = xiCursor;
    }

    public void setOrder(SubKeysSortingOrder xiOrder) {
        this.order = xiOrder;
    }

    public void setOrderFirst(boolean xiOrderFirst) {
        this.orderFirst = xiOrderFirst;
    }

    public void setSize(int xiSize) {
        this.size = xiSize;
    }

    /**
     * The argument is never read and only selects this overload. It orders by activationDate
     * ascending with a size of 100 and orderFirst true. The cursor is a fresh random UUID string
     * on every call.
     */
    public ListSubKeysSortOptions(String xxx) {
        this.order = SubKeysSortingOrder.activationDate;
        this.asc = true;
        this.size = 100;
        this.cursor = UUID.randomUUID().toString();
        this.orderFirst = true;
    }

    public ListSubKeysSortOptions(final SubKeysSortingOrder order,
                                  final int size,
                                  final String cursor,
                                  final boolean asc,
                                  final boolean orderFirst) {
        this.order = order;
        this.size = size;
        this.cursor = cursor;
        this.asc = asc;
        this.orderFirst = orderFirst;
    }
}
