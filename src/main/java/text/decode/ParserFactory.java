/*
 * Creates a tag stream parser bound to a style map and a text decoder.
 */
package text.decode;

import app.codec.TagMap;

public interface ParserFactory {
    TagStreamParser create(TagMap styles, TagHandler handler);
}
