/*
 * Clickable drawer menu row; the id given by MenuAdapter picks its icon and marks the account
 * status row (104).
 */
package com.fenlerel.ixbeto.viewer;

public class MenuEntry implements ListEntry {
    String title;
    int id;

    public MenuEntry(String title, int imageResId, int id) {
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
        return ItemType.TYPE_ITEM;
    }
}
