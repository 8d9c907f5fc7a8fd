/*
 * Builds and walks a document tree. Each node links to its parent, its first and last child and
 * both siblings, so appending and unlinking take constant time and walks need no stack. A node
 * holds text (text nodes only) or a TextStyle (other types), plus a lazily made array of seven
 * attribute slots. collectStyle and inheritStyle find a node's effective style by copying its own
 * style and then merging its ancestors' until every requested group is set, folding relative
 * heading levels along the way. Many members are aliases that return the same field.
 */
package app.codec;

import util.debug.DebugLog;

/**
 * A node of an article: a tree of typed nodes (tags such as body, p, a, ul, li; type 1 is text),
 * each with up to seven attributes and a TextStyle that its descendants inherit.
 */
public class ArticleLayout {
    // node types; a text area holds text and has no tag name
    static final int TOKEN_TEXT_AREA = 1;
    static final int TOKEN_SPAN = 3;
    static final int TOKEN_ANCHOR = 7;

    /** Style groups a node inherits from its ancestors. */
    static final int FLAGS_GOVERN_LAYOUT = 0x39ad5;
    /** The heading-level group (lineWidth); levels 6 and 7 mean one lower or higher than inherited. */
    static final int FLAG_HEADING = 0x10;
    static final int HEADING_LEVEL_DECREMENT = 6;
    static final int HEADING_LEVEL_INCREMENT = 7;

    /**
     * Indexed by node type: 0 is body, 7 is a, 13 is img, and 14 to 19 are h1 to h6. Entries 1 and
     * 11 have no tag, and types from 26 up fall outside the table.
     */
    static final String[] TAGS = {"body", null, "p", "span", "table", "tr", "td", "a", "ul", "li", "br", null,
        "div", "img", "h1", "h2", "h3", "h4", "h5", "h6", "strong", "em", "b", "italic", "sup", "sub"};

    /**
     * Siblings form a doubly linked list running from the parent's firstChild to its lastChild;
     * addSection and remove must keep all five links in step.
     */
    protected ArticleLayout firstChild, lastChild, parent, prev, next;
    protected char[] text;
    protected TextStyle style;
    protected int type;
    /**
     * Null until setAttribute stores a non-null value; after that it has seven slots indexed by
     * attribute type.
     */
    String[] attrs;

    protected ArticleLayout(int type) {
        this.type = type;
    }

    public static ArticleLayout create(int type) {
        return new ArticleLayout(type);
    }

    public static ArticleLayout of(int type) {
        return create(type);
    }

    public static ArticleLayout createRoot(int type) {
        return create(type);
    }

    /** The tag name of a node type; null for text and types without a tag. */
    public static String getStyleName(int type) {
        // A negative or too large type gives null instead of an exception.
        return type >= 0 && type < TAGS.length ? TAGS[type] : null;
    }

    public String getName() {
        return getStyleName(type);
    }

    public int getType() {
        return type;
    }

    public int kind() {
        return type;
    }

    public int getKind() {
        return type;
    }

    public ArticleLayout getParent() {
        return parent;
    }

    /** The last child: the node that closes this one, such as the nested list of a contents entry. */
    public ArticleLayout parent() {
        return lastChild;
    }

    public ArticleLayout getFirstChild() {
        return firstChild;
    }

    public ArticleLayout firstChild() {
        return firstChild;
    }

    public ArticleLayout getLastChild() {
        return lastChild;
    }

    public ArticleLayout getNextSibling() {
        return next;
    }

    public ArticleLayout nextSibling() {
        return next;
    }

    /** The node after this one's subtree at its level, where a walk through its text stops. */
    public ArticleLayout getLink() {
        return next;
    }

    /**
     * Pre-order successor: first child, else the next sibling of the nearest ancestor that has
     * one; null after the last node.
     */
    public ArticleLayout getNext() {
        if (firstChild != null)
            return firstChild;
        ArticleLayout pos = this;
        // The loop starts at this node, so its own next sibling is tried before any ancestor's;
        // climbing past the root ends at null.
        for (; pos != null; pos = pos.parent) {
            if (pos.next != null)
                return pos.next;
        }
        return null;
    }

    public ArticleLayout nextNode() {
        return getNext();
    }

    /** Pre-order predecessor: the deepest last descendant of the previous sibling, else the parent. */
    public ArticleLayout getPrevious() {
        if (prev != null) {
            ArticleLayout node = prev;
            // Descending by lastChild reaches the node that comes just before this one in
            // pre-order.
            while (node.lastChild != null)
                node = node.lastChild;
            return node;
        }
        return parent;
    }

    /** The body node: this one or the first body below it. */
    public ArticleLayout getBody() {
        // The walk continues past this node's subtree into the rest of the tree, so from a
        // non-body node it can find a body outside that subtree.
        for (ArticleLayout n = this; n != null; n = n.getNext())
            if (n.type == 0)
                return n;
        return null;
    }

    /** What the body holds: its first child. */
    public ArticleLayout getContent() {
        return firstChild;
    }

    public ArticleLayout addChild(int type) {
        return addSection(new ArticleLayout(type));
    }

    public ArticleLayout child(int type) {
        return addChild(type);
    }

    /** Appends child as the last child of this node and returns it. */
    public ArticleLayout addSection(ArticleLayout child) {
        // prev is read before lastChild changes. A child still linked elsewhere must be removed
        // first, because its old links are overwritten here without unlinking.
        child.prev = lastChild;
        child.parent = this;
        if (firstChild == null) {
            firstChild = lastChild = child;
        } else {
            lastChild.next = child;
            lastChild = child;
        }
        return child;
    }

    /**
     * Detaches this node from its parent and siblings, then detaches its descendants leaf first.
     */
    public void remove() {
        // Text and style are dropped for this node and, through the recursive calls below, for
        // every descendant.
        text = null;
        style = null;
        // A node without a previous sibling was its parent's firstChild, so the parent's head
        // moves on to next; the lastChild check below works the same way.
        if (prev != null)
            prev.next = next;
        else if (parent != null)
            parent.firstChild = next;
        if (next != null)
            next.prev = prev;
        else if (parent != null)
            parent.lastChild = prev;
        prev = next = parent = null;
        // The children still point to this node as their parent, so each leaf's remove updates
        // this.firstChild, and the loop ends when no child is left. Example: children A (holding
        // B) and C are removed in the order B, A, C.
        while (firstChild != null) {
            ArticleLayout node = firstChild;
            while (node.firstChild != null)
                node = node.firstChild;
            node.remove();
        }
        lastChild = null;
    }

    public void appendText(String string) {
        if (text == null) {
            setText(string);
        } else {
            // The text grows by copying into a new array: text "ab" plus "cd" gives the four-char
            // array "abcd". Only the first call goes through setText and its type check.
            char[] newText = new char[text.length + string.length()];
            System.arraycopy(text, 0, newText, 0, text.length);
            string.getChars(0, string.length(), newText, text.length);
            text = newText;
        }
    }

    public void setText(String string) {
        // Only type 1 nodes take text, as the check asserts.
        DebugLog.check(type == TOKEN_TEXT_AREA);
        text = string.toCharArray();
    }

    /** Text held as an attribute of this node, such as the caption of an image. */
    public void addText(int attrType, String value) {
        setAttribute(attrType, value);
    }

    public char[] getText() {
        return text;
    }

    public String getAttribute(int attrType) {
        // When the array exists, an attrType outside 0 to 6 throws; when it does not, any type
        // reads null.
        return attrs != null ? attrs[attrType] : null;
    }

    public String attribute(int attrType) {
        return getAttribute(attrType);
    }

    public String getValue(int attrType) {
        return getAttribute(attrType);
    }

    public String getArg(int attrType) {
        return getAttribute(attrType);
    }

    public String getAttributeText(int attrType) {
        return getAttribute(attrType);
    }

    public void setAttribute(int attrType, String value) {
        // Storing null needs no work when no array exists, so the array is only made for a real
        // value.
        if (value == null && attrs == null)
            return;
        if (attrs == null)
            attrs = new String[7];
        // attrType must be 0 to 6; any other value throws ArrayIndexOutOfBoundsException.
        attrs[attrType] = value;
    }

    public void setStyle(TextStyle style) {
        // Styles go on element nodes only; text nodes borrow their parent's style in collectStyle.
        DebugLog.check(type != TOKEN_TEXT_AREA);
        this.style = style;
    }

    public TextStyle getStyle() {
        return style;
    }

    /** Whether the node is laid out as a block; text, spans, anchors and type 26 are inline. */
    public boolean update() {
        // Type 26 has no entry in TAGS but is still treated as inline here.
        switch (type) {
            case TOKEN_TEXT_AREA:
            case TOKEN_SPAN:
            case TOKEN_ANCHOR:
            case 26:
                return false;
        }
        return true;
    }

    /**
     * Fills style with this node's style (a text node's comes from its parent), then fills the
     * requested inherited groups that are still unset from the ancestors, nearest first.
     */
    public void collectStyle(TextStyle style, int flags) {
        ArticleLayout start = this;
        // A text node has no style, so resolution starts at its parent; a text node without a
        // parent leaves style untouched.
        if (type == TOKEN_TEXT_AREA) {
            start = parent;
            if (start == null)
                return;
        }
        // The node's own style is copied before any ancestor is visited, so nearer values take
        // precedence.
        if (start.style != null)
            style.copyFrom(start.style);
        if (start.parent != null)
            start.parent.inheritStyle(style, flags & FLAGS_GOVERN_LAYOUT);
    }

    void inheritStyle(TextStyle style, int flags) {
        if (flags == 0)
            return;
        // relative heading levels are counted and applied to the inherited level
        int counter = 0;
        ArticleLayout node = this;
        do {
            // A relative level found in style (6 or 7) becomes a step and its heading bit is
            // cleared, so a farther ancestor can supply the absolute level it is relative to.
            if ((flags & style.setFlags & FLAG_HEADING) != 0) {
                if (style.lineWidth == HEADING_LEVEL_DECREMENT) {
                    counter--;
                    style.setFlags &= ~FLAG_HEADING;
                } else if (style.lineWidth == HEADING_LEVEL_INCREMENT) {
                    counter++;
                    style.setFlags &= ~FLAG_HEADING;
                }
            }
            // The climb stops once every requested group is set; a cleared heading bit keeps it
            // going.
            if ((style.setFlags & flags) == flags)
                break;
            if (node.style != null)
                style.mergeFrom(node.style, flags);
            node = node.parent;
        } while (node != null);
        // Example: a node marked one higher (7) under an ancestor with lineWidth 2 ends with
        // counter 1 and lineWidth 3. Clamping to 0 to 5 keeps the level inside
        // DocumentView.LEVEL_SCALES.
        if (counter != 0)
            style.lineWidth = Math.max(0, Math.min(5, style.lineWidth + counter));
    }

    @Override
    public String toString() {
        // Children are printed before the node's own text, so text set on an element node comes
        // after its children; a p holding the text "hi" prints as <p>hi</p>.
        StringBuilder buf = new StringBuilder();
        String tag = getName();
        if (tag != null)
            buf.append('<').append(tag).append('>');
        for (ArticleLayout node = firstChild; node != null; node = node.next)
            buf.append(node.toString());
        if (text != null && text.length > 0)
            buf.append(text);
        if (tag != null)
            buf.append("</").append(tag).append('>');
        return buf.toString();
    }
}
