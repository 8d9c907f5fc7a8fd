/*
 * Value node wrapping an arbitrary Java object, reported as an embedded-object token of POJO node
 * type. Serialization lets a JsonSerializable value write itself and otherwise hands the value, or
 * null, to the provider's default serializers. Equality, hashing and asText follow the wrapped
 * object and treat null as a valid value.
 */
package json.tree;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.fasterxml.jackson.databind.util.RawValue;

import java.io.IOException;

/**
 * Value node that wraps an arbitrary Java object.
 */
public class POJONode extends ValueNode
{
    /**
     * May be null; every method below handles that case.
     */
    protected final Object _value;

    public POJONode(Object v) { _value = v; }

    @Override
    public final void serialize(JsonGenerator jg, SerializerProvider provider) throws IOException {
        if (_value == null) {
            // The provider is dereferenced for null and non-JsonSerializable values, so it must be
            // non-null on those paths.
            provider.defaultSerializeNull(jg);
        } else {
            // values that can serialize themselves do so directly
            if (_value instanceof JsonSerializable) {
                ((JsonSerializable)_value).serialize(jg, provider);
            } else {
                provider.defaultSerializeValue(_value, jg);
            }
        }
    }

    @Override
    public JsonNodeType getNodeType() { return JsonNodeType.POJO; }

    @Override
    public String asText() {
        // A null value yields the four-letter text "null", not a Java null.
        return (_value == null) ? "null" : _value.toString();
    }

    /**
     * Equality for POJO nodes is defined by strict <code>equals()</code>
     * comparison of POJOs (identity equality if no <code>equals</code>
     * defined for Object POJO contained).
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null) return false;
        if (o instanceof POJONode) {
            return pojoEquals((POJONode) o);
        }
        return false;
    }

    @Override
    public JsonToken asToken() {
        return JsonToken.VALUE_EMBEDDED_OBJECT;
    }

    protected boolean pojoEquals(POJONode other)
    {
        // Two nodes that both wrap null are equal; a null and a non-null value never are.
        if (_value == null) {
            return other._value == null;
        }
        return _value.equals(other._value);
    }
                               
    @Override
    public int hashCode() {
        // Returns 0 for null, in line with pojoEquals treating two nulls as equal.
        return (_value == null) ? 0 : _value.hashCode();
    }

    @Override
    public String toString() {
        // return meaningful textual representation of contents
        if (_value instanceof byte[]) {
            // Byte arrays print their size instead of their contents, for example "(binary value
            // of 16 bytes)" for a 16-byte array.
            return String.format("(binary value of %d bytes)",((byte[]) _value).length);
        }
        if (_value instanceof RawValue) {
            return String.format("(raw value '%s')", ((RawValue) _value).toString());
        }
        return String.valueOf(_value);
    }
}
