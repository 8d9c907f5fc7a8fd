/*
 * Builds a mutable tree in which a node with a null url acts as a folder and any other node is a
 * bookmark. Each node links to its parent and owns its child list. addChild keeps both links
 * consistent by first detaching the child from any old parent. An order number, given on first
 * insertion as one more than the largest among the siblings, records insertion age. sortFirst and
 * sortLast reorder children by that number, while sortAz and sortZa order them by title. Lookups
 * by url search the subtree depth first.
 */
package app.codec2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A node of the bookmark tree: a folder (no url) holding child nodes, or a bookmark of an article
 * url. Nodes keep the order they were added in (getOrder), which the "first" and "last" sorts
 * restore; DictionaryTree stores the tree in the bookmark preferences.
 */
public class BookmarkCollection {
    private final ArrayList<BookmarkCollection> children;
    private BookmarkCollection parent;
    private final String originTitle;
    private String title;
    private String url;
    private String dictionaryName;
    /**
     * 0 means the node has not been placed yet, and addChild then assigns the next sibling order;
     * a nonzero value set by setOrder before insertion is kept.
     */
    private int order;
    /**
     * Starts false and is only ever set true, by markResolved; nothing here clears it.
     */
    private boolean resolved;

    /**
     * size is only the initial capacity of the child list and does not limit how many children can
     * be added.
     */
    public BookmarkCollection(String originTitle, String title, String url, int size) {
        this.originTitle = originTitle;
        this.title = title;
        this.url = url;
        this.children = new ArrayList<>(size);
    }

    public int getChildCount() {
        return children.size();
    }

    public BookmarkCollection getChild(int index) {
        return children.get(index);
    }

    public BookmarkCollection getParent() {
        return parent;
    }

    /** Adds child at index, or at the end for -1; a child new to the tree gets the next order. */
    public void addChild(BookmarkCollection child, int index) {
        // Detaching first keeps a node in a single child list, so re-adding a child to the same
        // parent moves it rather than duplicating it.
        if (child.parent != null)
            child.parent.children.remove(child);
        child.parent = this;
        // A moved node keeps its old order unless the caller resets it, as moveTo does.
        if (child.order == 0)
            child.order = nextOrder();
        // Any negative index appends; an index past the end makes ArrayList throw
        // IndexOutOfBoundsException.
        children.add(index < 0 ? children.size() : index, child);
    }

    /**
     * Returns one more than the highest sibling order, so siblings ordered 1, 4 and 2 give the new
     * child 5, and an empty folder gives 1.
     */
    private int nextOrder() {
        int max = 0;
        for (BookmarkCollection c : children)
            max = Math.max(max, c.order);
        return max + 1;
    }

    /** Adds a bookmark of url; a null url adds a folder. */
    public BookmarkCollection add(String title, String url) {
        // originTitle and title start equal; only title can change later, through setTitle.
        BookmarkCollection child = new BookmarkCollection(title, title, url, 0);
        addChild(child, -1);
        return child;
    }

    /** Takes this node out of its folder. */
    public void remove() {
        if (parent != null)
            parent.children.remove(this);
        parent = null;
    }

    public void moveTo(BookmarkCollection folder) {
        // Resetting order makes the node the newest in its new folder, so sortLast lists it first
        // there.
        remove();
        order = 0;
        folder.addChild(this, -1);
    }

    /** The bookmark of url in this subtree, or null. */
    public BookmarkCollection findByUrl(String url) {
        // Searches depth first in child order: each child is checked before its own subtree, and
        // the first match wins. A null url argument never matches, because equals(null) is false.
        for (BookmarkCollection c : children) {
            if (c.url != null && c.url.equals(url))
                return c;
            BookmarkCollection found = c.findByUrl(url);
            if (found != null)
                return found;
        }
        return null;
    }

    public int getCount() {
        return children.size();
    }

    public BookmarkCollection getItem(int index) {
        return children.get(index);
    }

    /** The child folder at index, or null when that child is a bookmark. */
    public BookmarkCollection getFolder(int index) {
        BookmarkCollection c = children.get(index);
        // Whether a node is a folder is decided only by its null url, never by whether it has
        // children.
        return c.url == null ? c : null;
    }

    /** The url of the bookmark at index, or null for a folder. */
    public String getEntryName(int index) {
        return children.get(index).url;
    }

    /** Index of the bookmark whose url is name, or -1. */
    public int indexOf(String name) {
        for (int i = 0; i < children.size(); i++) {
            // A null name always gives -1, so folders cannot be found this way.
            if (name != null && name.equals(children.get(i).url))
                return i;
        }
        return -1;
    }

    public void removeAt(int index) {
        // Clearing the parent means a later addChild elsewhere does not try to remove the node
        // from this list again.
        children.remove(index).parent = null;
    }

    public String getDisplayText(int index) {
        return children.get(index).title;
    }

    /** The folder titles from the root down to the child at index, joined by "/". */
    public String getFullPath(int index) {
        // Walks up from this folder, prefixing each title, but stops before the root, whose title
        // is left out. For a root holding A holding B, calling this on B for its child C gives
        // "A/B/C".
        String path = children.get(index).title;
        for (BookmarkCollection n = this; n != null && n.parent != null; n = n.parent)
            path = n.title + "/" + path;
        return path;
    }

    public void sortAz() {
        // Titles are compared case-insensitively; Collections.sort is stable, so equal titles keep
        // their current relative order.
        Collections.sort(children, (a, b) -> a.title.compareToIgnoreCase(b.title));
    }

    public void sortZa() {
        Collections.sort(children, (a, b) -> b.title.compareToIgnoreCase(a.title));
    }

    /** Oldest first. */
    public void sortFirst() {
        // Sorts by ascending order number, that is by insertion age; equal numbers, possible
        // through setOrder, keep their relative position.
        Collections.sort(children, Comparator.comparingInt(c -> c.order));
    }

    /** Newest first. */
    public void sortLast() {
        Collections.sort(children, (a, b) -> Integer.compare(b.order, a.order));
    }

    /**
     * Same value as getTitle.
     */
    public String getName() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOriginTitle() {
        return originTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void markResolved() {
        resolved = true;
    }

    public void setDictionaryName(String name) {
        dictionaryName = name;
    }

    /** The dictionary a resolved bookmark was found in. */
    public String getData() {
        return dictionaryName;
    }
}
