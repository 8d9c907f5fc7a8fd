/*
 * Base class for scalar nodes. Typed serialization wraps the subclass's plain serialize between a
 * type prefix and suffix built from asToken, and toString falls back to asText.
 */
package json.tree;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.node.BaseJsonNode;

import java.io.IOException;

public abstract class ValueNode extends BaseJsonNode
{
    protected ValueNode() { }
    
    /**
     * Supplies the token that the type id is built from, for example VALUE_STRING for TextNode.
     */
    public abstract JsonToken asToken();

    /*
    /**********************************************************************
    /* JsonSerializable base
    /**********************************************************************
     */
    
    @Override
    public void serializeWithType(JsonGenerator jg, SerializerProvider provider,
            TypeSerializer typeSer)
        throws IOException
    {
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(jg,
                typeSer.typeId(this, asToken()));
        // The value is written between the prefix and the suffix; that order is what the
        // TypeSerializer's prefix and suffix pair expects.
        serialize(jg, provider);
        typeSer.writeTypeSuffix(jg, typeIdDef);
    }

    /*
    /**********************************************************************
    /* Overrides
    /**********************************************************************
     */

    @Override
    public String toString() {
        return asText();
    }
}
