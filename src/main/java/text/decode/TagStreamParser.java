/*
 * Builds an ArticleLayout tree from StreamParser callbacks. onBegin and onEnd open and close
 * nodes, onData sets a style or attribute on the open node, and onPayload decodes bytes through
 * the handler into text. Text goes into type-1 child nodes created on demand, which the next begin
 * or end closes implicitly. A multi-byte sequence split across payloads is held in a four-byte
 * buffer until completed. hasPendingText records text since the last flush, and flushPendingText
 * then adds a type-11 node when an inline tag begins or ends. onBegin must come first; data before
 * it throws.
 */
package text.decode;

import app.codec.ArticleLayout;
import app.codec.StreamListener;
import app.codec.StreamParser;
import app.codec.TagMap;
import app.codec.TextStyle;

public class TagStreamParser implements StreamListener {
    /**
     * rootNode is the node created by the first onBegin; currentNode is the cursor that each
     * callback moves.
     */
    protected ArticleLayout rootNode;
    protected ArticleLayout currentNode;
    protected int pendingLength;
    /**
     * Holds at most four bytes of an incomplete sequence, together with pendingLength.
     */
    protected byte[] pendingBytes;
    protected TagMap styles;
    protected TagHandler handler;
    protected boolean hasPendingText;
    /**
     * Lookup table that lookupBlock indexes by offset.
     */
    protected static final StreamParser.Block[] TAGS = new StreamParser.Block[]{new StreamParser.Block(0, 1), new StreamParser.Block(0, 0), new StreamParser.Block(2, 0), new StreamParser.Block(3, 0), new StreamParser.Block(7, 0), new StreamParser.Block(4, 0), new StreamParser.Block(5, 0), new StreamParser.Block(6, 0), new StreamParser.Block(8, 0), new StreamParser.Block(9, 0), new StreamParser.Block(10, 0), new StreamParser.Block(1, 1), new StreamParser.Block(2, 1), new StreamParser.Block(12, 0), new StreamParser.Block(13, 0), new StreamParser.Block(3, 1), new StreamParser.Block(4, 1), new StreamParser.Block(6, 1), new StreamParser.Block(5, 1), new StreamParser.Block(0, 2)};

    public TagStreamParser(TagMap styles, TagHandler handler) {
        this.pendingBytes = new byte[4];
        this.styles = styles;
        this.handler = handler;
        this.hasPendingText = false;
    }

    @Override
    public void onPayload(byte[] data, int offset, int length) {
        if (this.currentNode == null) {
            // Payload before any onBegin has no node to attach to.
            throw new RuntimeException("misplaced data");
        } else if (length == 0) {
            return;
        } else {
            ByteSegment brdr = new ByteSegment();

            do {
                if (this.pendingLength > 0) {
                    // complete a multi-byte sequence left over from the previous payload
                    this.pendingBytes[this.pendingLength++] = data[offset++];
                    --length;
                    brdr.set(this.pendingBytes, 0, this.pendingLength);
                    CharSegment cbuf = CharSegment.create(this.pendingLength);
                    this.handler.decode(brdr, cbuf);
                    if (cbuf.getPosition() <= cbuf.getOffset()) {
                        // Nothing decoded yet; in a do-while, continue jumps to the length check,
                        // so the next byte is added, or the bytes stay carried if the payload is
                        // exhausted.
                        continue;
                    }

                    this.appendText(cbuf.toString());
                    // Bytes the decoder consumed; any bytes after them are shifted to the front
                    // and stay pending.
                    int overflow = brdr.getPosition() - brdr.getOffset();

                    for (int ii = overflow; ii < this.pendingLength; ++ii) {
                        this.pendingBytes[ii - overflow] = this.pendingBytes[ii];
                    }

                    this.pendingLength -= overflow;
                } else {
                    // Normal path: decodes the rest of the payload and skips past the consumed
                    // bytes, looping while input remains.
                    brdr.set(data, offset, length);
                    CharSegment cbuf = CharSegment.create(length);
                    this.handler.decode(brdr, cbuf);
                    if (cbuf.getPosition() > cbuf.getOffset()) {
                        this.appendText(cbuf.toString());
                        int overflow = brdr.getPosition() - brdr.getOffset();
                        length -= overflow;
                        offset += overflow;
                        continue;
                    }

                    // nothing decodable yet: keep the bytes until more data arrives
                    if (this.pendingBytes.length < length) {
                        throw new RuntimeException("bad encoding");
                    }

                    for (int ii = 0; ii < length; ++ii) {
                        this.pendingBytes[ii] = data[offset + ii];
                    }

                    this.pendingLength = length;
                    return;
                }
            } while (length > 0);

        }
    }

    @Override
    public void onEnd(int tag) {
        if (this.currentNode == null) {
            throw new RuntimeException("Unexpected");
        } else {
            // Ending an element drops carried bytes and resets the decoder, so a partial sequence
            // never spills into the next element.
            this.pendingLength = 0;
            this.handler.reset();
            // Closes an open text node first, so the end tag is matched against its element.
            if (this.currentNode != null && this.currentNode.getType() == 1) {
                this.currentNode = this.currentNode.getParent();
            }

            // Clamped the same way as in onBegin, so tags of 26 or above match each other.
            tag = this.clampTag(tag);

            // The end tag must match the open node's type; for example onBegin(5) followed by
            // onEnd(6) throws.
            if (this.currentNode != null && tag == this.currentNode.getType()) {
                if (this.currentNode.getType() == 10) {
                    this.hasPendingText = false;
                }

                // flushPendingText runs before moving to the parent, so any type-11 marker goes
                // into the closing node's subtree.
                this.currentNode.update();
                this.flushPendingText(tag);
                this.currentNode = this.currentNode.getParent();
            } else {
                throw new RuntimeException("Misplaced tag");
            }
        }
    }

    @Override
    public StreamParser.Block lookupBlock(int ofs) {
        return ofs >= 0 && ofs < TAGS.length ? TAGS[ofs] : null;
    }

    public void appendText(String text) {
        if (this.currentNode == null) {
            throw new RuntimeException("misplaced data");
        } else if (text.length() == 0) {
            return;
        } else {
            // Consecutive appends reuse one open text node; a new one is added only when the
            // cursor is on an element.
            if (this.currentNode.getType() != 1) {
                this.currentNode = this.currentNode.addChild(1);
            }

            this.hasPendingText = true;
            this.currentNode.appendText(text);
        }
    }

    void flushPendingText(int tagType) {
        if (this.hasPendingText && this.isInlineTag(tagType)) {
            ArticleLayout n;
            // Walks down the last-child chain to the first text node or a leaf; the marker is
            // added under that node.
            for (n = this.currentNode; n.getLastChild() != null; n = n.getLastChild()) {
                if (n.getType() == 1) {
                    break;
                }
            }

            n.addChild(11);
            this.hasPendingText = false;
        }

    }

    @Override
    public void onData(int type, byte[] data, int offset, int length) {
        if (this.currentNode == null) {
            throw new RuntimeException("Unexpected");
        } else if (this.currentNode.getType() == 1) {
            // Data is accepted only while an element is open, before any text has been added to
            // it.
            throw new RuntimeException("Unexpected");
        } else {
            int strPos;
            CharSegment cbuf;
            // Type 0 names a style; any other type is stored as an attribute string.
            if (type == 0) {
                // style reference: try "<node name>.<style>" first, then ".<style>"
                cbuf = CharSegment.create(length + 10);
                String prvName = this.currentNode.getName();
                // With no node name the position stays 0, so both lookups use ".x".
                if (prvName != null) {
                    prvName.getChars(0, prvName.length(), cbuf.getChars(), 0);
                    cbuf.setPosition(prvName.length());
                }

                strPos = cbuf.getPosition();
                cbuf.getChars()[cbuf.getPosition()] = '.';
                cbuf.setPosition(cbuf.getPosition() + 1);
                ByteSegment brdr = new ByteSegment();
                brdr.set(data, offset, length);
                this.handler.decode(brdr, cbuf);
                String tagName = cbuf.toString();
                TextStyle s = this.styles.get(tagName);
                if (s == null) {
                    tagName = new String(cbuf.getChars(), strPos, cbuf.getPosition() - strPos);
                    s = this.styles.get(tagName);
                }

                // An unknown style name leaves the node's style unchanged, without an error.
                if (s != null) {
                    this.currentNode.setStyle(s);
                }
            } else if (length > 0) {
                ByteSegment brdr = new ByteSegment();
                brdr.set(data, offset, length);
                cbuf = CharSegment.create(length);
                this.handler.decode(brdr, cbuf);
                this.currentNode.setAttribute(type, cbuf.toString());
            } else {
                // Zero-length data becomes an empty attribute without calling the decoder.
                this.currentNode.setAttribute(type, "");
            }

        }
    }

    public ArticleLayout getRoot() {
        return this.rootNode;
    }

    @Override
    public void onBegin(int tag) {
        tag = this.clampTag(tag);
        // The first onBegin creates the root; later calls leave any open text node and add a child
        // to the current element.
        if (this.rootNode == null) {
            this.currentNode = ArticleLayout.create(tag);
            this.rootNode = this.currentNode;
        } else {
            if (this.currentNode.getType() == 1) {
                this.currentNode = this.currentNode.getParent();
            }

            this.flushPendingText(tag);
            this.currentNode = this.currentNode.addChild(tag);
            this.currentNode.update();
        }

        // Applies the tag's default style; styles.get may return null, and that null is still
        // passed to setStyle.
        String styleName = ArticleLayout.getStyleName(tag);
        if (styleName != null) {
            this.currentNode.setStyle(this.styles.get(styleName));
        }

    }

    int clampTag(int tag) {
        // Folds every tag of 26 or above into 26, for example 30 becomes 26.
        return tag >= 26 ? 26 : tag;
    }

    /**
     * Tags that trigger a type-11 marker after pending text; every unlisted type, including any
     * above 19, returns false.
     */
    boolean isInlineTag(int tagType) {
        switch (tagType) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                return true;
            case 1:
            case 3:
            case 7:
            case 10:
            case 11:
            case 13:
            default:
                return false;
        }
    }
}
