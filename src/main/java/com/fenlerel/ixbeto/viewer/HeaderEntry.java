/*
 * Non-clickable list row holding a title and an id; MenuAdapter gives it the header layout and
 * adds one with an empty title as a divider.
 */
package com.fenlerel.ixbeto.viewer;

public class HeaderEntry implements ListEntry {
    int id;
    String title;

    public HeaderEntry(String title, int id) {
        this.title = title;
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_HEADER;
    }
}
