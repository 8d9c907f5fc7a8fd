/*
 * Common row type for the drawer menu, telling clickable items apart from headers.
 */
package com.fenlerel.ixbeto.viewer;

public interface ListEntry {
    enum ItemType {
        TYPE_ITEM,
        TYPE_HEADER;
    }

    int getId();

    String getTitle();

    ItemType getType();
}
