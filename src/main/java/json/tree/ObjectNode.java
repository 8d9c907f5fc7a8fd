/*
 * JSON object node that keeps its fields in a LinkedHashMap, so iteration, serialization and
 * toString all follow insertion order. Both serialize paths walk the same entries and skip empty
 * array children when the provider disables WRITE_EMPTY_JSON_ARRAYS. Equality and hash come from
 * the map alone. put and set store a null node in place of a Java null, so no entry ever holds
 * null.
 */
package json.tree;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import json.tree.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;

import app.jsontype.TypeSerializer;
import app.typeid.WritableTypeId;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Node that maps to JSON Object structures in JSON content.
 */
public class ObjectNode extends ContainerNode<ObjectNode>
{
    /**
     * Replacing the value of an existing key keeps that key in its original position, because
     * LinkedHashMap keeps insertion order across re-insertion.
     */
    protected final Map<String,JsonNode> _children;
    
    public ObjectNode(NodeFactory nc) {
        super(nc);
        _children = new LinkedHashMap<String,JsonNode>();
    }

    /*
    /**********************************************************************
    /* JsonSerializable base
    /**********************************************************************
     */
    
    @Override
    public void serialize(JsonGenerator jg, SerializerProvider provider)
        throws IOException
    {
        // With a null provider nothing is trimmed, so every field is written, empty arrays
        // included.
        final boolean trimEmpty = (provider != null) && !provider.isEnabled(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS);
        jg.writeStartObject(this);
        for (Map.Entry<String,JsonNode> en : _children.entrySet()) {
            // The cast assumes every child is a BaseJsonNode; any other JsonNode value fails here
            // with a ClassCastException.
            BaseJsonNode n = (BaseJsonNode) en.getValue();
            // empty arrays are skipped unless they are to be written
            if (trimEmpty && n.isArray() && n.isEmpty(provider)) {
                continue;
            }
            jg.writeFieldName(en.getKey());
            n.serialize(jg, provider);
        }
        jg.writeEndObject();        
    }

    @Override
    public void serializeWithType(JsonGenerator jg, SerializerProvider provider, TypeSerializer typeSer)
        throws IOException
    {
        final boolean trimEmpty = (provider != null) && !provider.isEnabled(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS);
        // The typed form writes the same fields as serialize, wrapped between a type prefix and
        // suffix from the TypeSerializer; the prefix is opened with START_OBJECT.
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(jg,
                typeSer.typeId(this, JsonToken.START_OBJECT));
        for (Map.Entry<String,JsonNode> en : _children.entrySet()) {
            BaseJsonNode n = (BaseJsonNode) en.getValue();
            // empty arrays are skipped unless they are to be written
            if (trimEmpty && n.isArray() && n.isEmpty(provider)) {
                continue;
            }
            jg.writeFieldName(en.getKey());
            n.serialize(jg, provider);
        }
        typeSer.writeTypeSuffix(jg, typeIdDef);
    }

    @Override
    public boolean isEmpty(SerializerProvider provider) {
        // Ignores the provider: an object counts as empty only when it has no fields, so an object
        // holding only empty arrays is not empty.
        return _children.isEmpty();
    }

    @Override
    public Iterator<JsonNode> elements() {
        return _children.values().iterator();
    }

    /*
    /**********************************************************************
    /* Overridden standard methods
    /**********************************************************************
     */

    /**
     * Equality for object nodes is defined as exact match for field
     * names and JSON nodes.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null) return false;
        if (o instanceof ObjectNode) {
            // Map equality ignores order, so {"a":1,"b":2} equals {"b":2,"a":1} even though they
            // serialize differently.
            return childrenEqual((ObjectNode) o);
        }
        return false;
    }

    protected boolean childrenEqual(ObjectNode other)
    {
        return _children.equals(other._children);
    }
                               
    @Override
    public int hashCode() {
        // Uses the same map as equals, so equal nodes get equal hash codes.
        return _children.hashCode();
    }

    /*
    /**********************************************************************
    /* Public API, child access
    /**********************************************************************
     */

    /**
     * Method to use for accessing value of given property.
     * This is similar to regular Java object Map accessors.
     */
    public JsonNode get(String fieldName)
    {
        return _children.get(fieldName);
    }

    /**
     * Returns the previous value for the field, or null if it was new; a duplicate name replaces
     * the old value.
     */
    public JsonNode put(String fieldName, JsonNode value)
    {
        if (value == null) {
            value = nullNode();
        }
        return _children.put(fieldName, value);
    }
    
    /**
     * Unlike put, returns this node so calls can be chained.
     */
    public JsonNode set(String fieldName, JsonNode value)
    {
        if (value == null) {
            value = nullNode();
        }
        _children.put(fieldName, value);
        return this;
    }
    
    public int size() { return _children.size(); }

    /*
    /**********************************************************************
    /* Overridden methods
    /**********************************************************************
     */

    @Override
    public String toString()
    {
        // Capacity guess of 16 chars per field plus 32; with 3 fields that is 80.
        StringBuilder sb = new StringBuilder( (size() << 4) + 32);
        sb.append("{");
        int count = 0;

        for (Map.Entry<String,JsonNode> en : _children.entrySet()) {
            if (count > 0) {
                sb.append(",");
            }
            ++count;
            // Keys are quoted and escaped through TextNode.appendQuoted; values use their own
            // toString, so nested objects render recursively.
            TextNode.appendQuoted(sb, en.getKey());
            sb.append(':');
            sb.append(en.getValue().toString());
        }
        sb.append("}");
        return sb.toString();
    }
}
