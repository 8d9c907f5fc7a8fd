/*
 * Value node holding a String. valueOf returns null for a null input and shares a single node for
 * the empty string. serialize writes the string or a JSON null, while toString and appendQuoted
 * produce quoted, escaped text, and ObjectNode.toString also uses appendQuoted for field names.
 */
package json.tree;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.CharTypes;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.io.IOException;

/**
 * Value node that contains a String value.
 */
public class TextNode
    extends ValueNode
{
    /**
     * Shared instance that valueOf returns for every empty string, so empty text nodes may be
     * identical objects.
     */
    static final TextNode EMPTY_STRING_NODE = new TextNode("");

    protected final String _value;

    public TextNode(String v) {
        _value = v;
    }

    protected static void appendQuoted(StringBuilder sb, String content) {
        sb.append('"');
        // CharTypes.appendQuoted escapes the content; the surrounding quotes are added here.
        CharTypes.appendQuoted(sb, content);
        sb.append('"');
    }

    public static TextNode valueOf(String v) {
        // Returns null itself, not a node wrapping null.
        if (v == null) return null;
        if (v.length() == 0) return EMPTY_STRING_NODE;
        return new TextNode(v);
    }

    @Override
    public final void serialize(JsonGenerator jg, SerializerProvider provider)
        throws IOException
    {
        if (_value == null) {
            jg.writeNull();
        } else {
            jg.writeString(_value);
        }
    }

    @Override
    public JsonNodeType getNodeType() { return JsonNodeType.STRING; }

    @Override
    public String asText() { return _value; }

    /**
     * Strict equality is defined as value equals.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null) return false;
        if (o instanceof TextNode) {
            // Compares strings by value, so two separate nodes holding "a" are equal.
            return ((TextNode)o)._value.equals(_value);
        }
        return false;
    }

    @Override
    public JsonToken asToken()
    {
        return JsonToken.VALUE_STRING;
    }
    
    @Override
    public int hashCode() {
        return _value.hashCode();
    }

    @Override
    public String toString()
    {
        // typically simple JSON textual node; use quotes
        final int len = _value.length();
        // Room for the text, two quotes and a sixteenth extra for escapes; a 32-char value
        // reserves 36.
        StringBuilder sb = new StringBuilder(len + 2 + (len >> 4));
        appendQuoted(sb, _value);
        return sb.toString();
    }
}
