/*
 * Extends TagStreamParser so that symbol characters in plain text get their own nodes. When the
 * style collected for the current node has a color index other than 1, 2 or 3, appended text is
 * split around the code points in HtmlSpanUtils.SYMBOL_CODEPOINTS. Each symbol is wrapped in a
 * tag-3 node whose style is picked by the collected instrument value. The three symbol styles are
 * looked up in the shared TagMap and created there only if missing, so parsers sharing one map
 * reuse the same instances.
 */
package text.decode;

import app.codec.TagMap;
import app.codec.TextStyle;

import com.fenlerel.ixbeto.viewer.text.HtmlSpanUtils;
import com.fenlerel.ixbeto.viewer.text.SpanUtils;

public class StyledTextParser extends TagStreamParser {
    /**
     * Reused on every appendText call; its fields are zeroed before each collection, so no state
     * carries between calls.
     */
    private TextStyle scratchStyle;
    private TextStyle symbolStyle;
    private TextStyle supSymbolStyle;
    private TextStyle subSymbolStyle;

    public StyledTextParser(TagMap styles, TagHandler textDecoder) {
        super(styles, textDecoder);

        this.scratchStyle = new TextStyle();
        // Lookup or create: a style that another parser stored under this key is reused, and a new
        // one is stored and read back from the map.
        this.symbolStyle = styles.get("_prvSymbolStyle_432958");
        if (this.symbolStyle == null) {
            TextStyle style = new TextStyle();
            style.colorIndex = 1;
            style.setFlags |= 128;
            styles.put("_prvSymbolStyle_432958", style);
            this.symbolStyle = styles.get("_prvSymbolStyle_432958");
        }

        this.supSymbolStyle = styles.get("_prvSupSymbolStyle_239488");
        if (this.supSymbolStyle == null) {
            // Superscript variant: the same color and flags as the base symbol style plus flag 32
            // and instrument 2.
            TextStyle style = new TextStyle();
            style.colorIndex = 1;
            style.instrument = 2;
            style.setFlags |= 128;
            style.setFlags |= 32;
            styles.put("_prvSupSymbolStyle_239488", style);
            this.supSymbolStyle = styles.get("_prvSupSymbolStyle_239488");
        }

        this.subSymbolStyle = styles.get("_prvSubSymbolStyle_937453");
        if (this.subSymbolStyle == null) {
            // Subscript variant, differing from the superscript one only in instrument 1.
            TextStyle style = new TextStyle();
            style.colorIndex = 1;
            style.instrument = 1;
            style.setFlags |= 128;
            style.setFlags |= 32;
            styles.put("_prvSubSymbolStyle_937453", style);
            this.subSymbolStyle = styles.get("_prvSubSymbolStyle_937453");
        }

    }

    @Override
    public void appendText(String text) {
        TextStyle style = this.scratchStyle;
        style.setFlags = 0;
        style.colorIndex = 0;
        style.instrument = 0;
        // collectStyle fills the scratch style from the current node; the resulting color index
        // and instrument choose the path below.
        currentNode.collectStyle(style, 160);
        int colorIndex = this.scratchStyle.colorIndex;
        // Text under color index 1, 2 or 3 is appended unchanged without any symbol search.
        if (colorIndex != 2 && colorIndex != 1 && colorIndex != 3) {
            int pos = 0;

            int tagPos;
            do {
                // Finds the next symbol code point at or after pos, or -1 if none remains.
                tagPos = SpanUtils.indexOfCodePointIn(text, pos, text.length() - pos, HtmlSpanUtils.SYMBOL_CODEPOINTS, true);
                if (tagPos > pos) {
                    super.appendText(text.substring(pos, tagPos));
                }

                if (tagPos != -1) {
                    // onBegin(3) closes any open text node and opens the symbol node; the matching
                    // onEnd(3) below returns to the enclosing node.
                    this.onBegin(3);
                    int instrument = this.scratchStyle.instrument;
                    if (instrument == 0) {
                        currentNode.setStyle(this.symbolStyle);
                    } else if (instrument == 2) {
                        currentNode.setStyle(this.supSymbolStyle);
                    } else if (instrument == 1) {
                        currentNode.setStyle(this.subSymbolStyle);
                    }

                    // Advances by the symbol's char count, so a supplementary code point (two
                    // chars) is taken whole. For "aXb" with a one-char symbol X at index 1: "a" is
                    // appended, X gets its own node, pos becomes 2, the next search finds nothing
                    // and "b" is appended after the loop.
                    pos = tagPos + SpanUtils.charCountAt(text, tagPos);
                    super.appendText(text.substring(tagPos, pos));
                    this.onEnd(3);
                }
            } while (pos < text.length() && tagPos >= 0);

            if (pos < text.length()) {
                super.appendText(text.substring(pos));
            }

        } else {
            super.appendText(text);
        }
    }
}
