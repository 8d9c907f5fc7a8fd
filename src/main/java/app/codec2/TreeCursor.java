package app.codec2;

import app.codec.ArticleLayout;
import util.debug.DebugLog;
import app.dictionary.config.EngineBase;
import app.promo.ExtractState;

public class TreeCursor {
    /**
     * Starting node for the nextNode scans in lookup and findRange. childAt keeps it unchanged.
     */
    ArticleLayout head;
    /**
     * Anchor whose parent section is indexed by count, nodeAt, keyAt and valueAt. It is null for
     * an empty cursor.
     */
    ArticleLayout root;

    public TreeCursor(ArticleLayout tree) {
        this.reset(tree);
    }

    protected static boolean parseRange(ArticleLayout tree, ExtractState position, ExtractState length) {
        DebugLog.check(tree != null);
        DebugLog.check(tree.kind() == 9);
        ArticleLayout child = tree.firstChild();
        DebugLog.check(child != null);
        DebugLog.check(child.kind() == 1 || child.kind() == 7);
        DebugLog.check(child.nextSibling() == null || child.nextSibling().kind() == 8);
        if (child.kind() != 7) {
            return false;
        }
        String urn = child.attribute(1);
        if (urn == null) {
            return false;
        }
        DebugLog.check(urn.startsWith("rec://"));
        // Two decimal numbers after the scheme, split by a single separator character
        int pos = 6;
        for (position.value = 0L; pos < urn.length() && urn.charAt(pos) >= '0' && urn.charAt(pos) <= '9'; pos++) {
            position.value = position.value * 10L + (urn.charAt(pos) - '0');
        }
        for (length.value = 0L; pos + 1 < urn.length() && urn.charAt(pos + 1) >= '0' && urn.charAt(pos + 1) <= '9'; pos++) {
            length.value = length.value * 10L + (urn.charAt(pos + 1) - '0');
        }
        return true;
    }

    /**
     * A link's attribute 2 wins as the key. Otherwise, the key is the text of the link's first
     * child, or of the text node itself.
     */
    protected static String readKey(ArticleLayout page) {
        DebugLog.check(page != null);
        DebugLog.check(page.kind() == 9);
        ArticleLayout field = page.firstChild();
        DebugLog.check(field != null);
        DebugLog.check(field.nextSibling() == null || field.nextSibling().kind() == 8);
        if (field.kind() == 7) {
            if (field.attribute(2) != null) {
                return field.attribute(2);
            }
            field = field.firstChild();
        }
        DebugLog.check(field != null);
        DebugLog.check(field.kind() == 1);
        return EngineBase.extractText(field);
    }

    protected static String readValue(ArticleLayout page) {
        DebugLog.check(page != null);
        DebugLog.check(page.kind() == 9);
        ArticleLayout field = page.firstChild();
        DebugLog.check(field != null);
        DebugLog.check(field.nextSibling() == null || field.nextSibling().kind() == 8);
        if (field.kind() == 7) {
            field = field.firstChild();
            DebugLog.check(field != null && field.nextSibling() == null);
        }
        DebugLog.check(field.kind() == 1);
        return EngineBase.extractText(field);
    }

    /**
     * Decodes the range of the first kind-9 entry whose key exactly equals name (case-sensitive).
     * Returns false when there is no match or the name is null.
     */
    public boolean findRange(String name, ExtractState position, ExtractState length) {
        if (name == null) return false;
        for (ArticleLayout page = head; page != null; page = page.nextNode()) {
            if (page.kind() != 9) continue;
            String key = TreeCursor.readKey(page);
            if (key == null || key.compareTo(name) != 0) continue;
            return TreeCursor.parseRange(page, position, length);
        }
        return false;
    }

    public TreeCursor childAt(int index) {
        DebugLog.check(this.hasChildren(index));
        ArticleLayout child = this.nodeAt(index);
        return new TreeCursor(this.head, child);
    }

    /**
     * True when the entry's parent is a kind-8 section, which childAt asserts before building a
     * sub-cursor.
     */
    public boolean hasChildren(int index) {
        return this.nodeAt(index).parent().kind() == 8;
    }

    /**
     * Counts from the first child of root's parent, so index 0 is that first child even if root is
     * a later sibling.
     */
    protected ArticleLayout nodeAt(int index) {
        DebugLog.check(index < this.count());
        DebugLog.check(this.root.kind() == 0 || this.root.kind() == 9);
        ArticleLayout node = this.root.parent().firstChild();
        while (index > 0) {
            node = node.nextSibling();
            --index;
        }
        return node;
    }

    /**
     * Counts the kind-9 children of root's parent. Returns 0 for an empty cursor or a parent that
     * is not kind 8.
     */
    public int count() {
        if (this.root == null) {
            return 0;
        }
        DebugLog.check(this.root.kind() == 0 || this.root.kind() == 9);
        ArticleLayout section = this.root.parent();
        DebugLog.check(section != null);
        int count = 0;
        if (section.kind() == 8) {
            ArticleLayout page = section.firstChild();
            count = 0;
            while (page != null) {
                DebugLog.check(page.kind() == 9);
                page = page.nextSibling();
                ++count;
            }
        }
        return count;
    }

    public String keyAt(int index) {
        ArticleLayout node = this.nodeAt(index);
        return TreeCursor.readKey(node);
    }

    public String valueAt(int index) {
        ArticleLayout node = this.nodeAt(index);
        return TreeCursor.readValue(node);
    }

    /**
     * A null tree leaves the cursor empty. A non-null tree must be the kind-0 first child of a
     * kind-8 section.
     */
    public void reset(ArticleLayout tree) {
        this.head = null;
        this.root = null;
        if (tree != null) {
            DebugLog.check(tree.kind() == 0 && tree.parent() != null);
            DebugLog.check(tree.parent().firstChild() == tree);
            DebugLog.check(tree.parent().kind() == 8);
            this.root = tree;
            this.head = tree;
        }
    }

    /**
     * Returns the value of the first kind-9 entry whose key exactly equals name. Returns null when
     * there is no match or the name is null.
     */
    public String lookup(String name) {
        if (name == null) return null;
        for (ArticleLayout page = head; page != null; page = page.nextNode()) {
            if (page.kind() != 9) continue;
            String key = TreeCursor.readKey(page);
            if (key == null || key.compareTo(name) != 0) continue;
            return TreeCursor.readValue(page);
        }
        return null;
    }

    private TreeCursor(ArticleLayout node, ArticleLayout root) {
        this.head = node;
        this.root = root;
    }

}
