package app.jsontype;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.core.util.VersionUtil;
import com.fasterxml.jackson.databind.BeanProperty;

import java.io.IOException;

/**
 * Handles type information for polymorphic serialization.
 */
public abstract class TypeSerializer
{
    /*
    /**********************************************************************
    /* Public API
    /**********************************************************************
     */
    
    /**
     * Factory method for constructing an instance for given property.
     *
     * @param prop Property whose value is serialized
     */
    public abstract TypeSerializer forProperty(BeanProperty prop);

    /**
     * Accessor for name of the property that holds the type id, if any.
     */
    public abstract String getPropertyName();

    /**
     * Method called to see how id type (as included by a call to {@link #writeTypePrefix})
     * will be exposed.
     */
    public abstract JsonTypeInfo.As getIdType();

    /*
    /**********************************************************************
    /* Public API
    /**********************************************************************
     */

    /**
     * Method called to create type id information for the given value
     * and shape, according to the inclusion style.
     */
    public WritableTypeId createTypeInfo(Object value, JsonToken valueShape)
    {
        // The value and shape are fixed here. Only the inclusion style and, for property-based
        // styles, the property name depend on getIdType.
        WritableTypeId typeInfo = new WritableTypeId(value, valueShape);
        switch (getIdType()) {
        // The three property styles copy getPropertyName. The two wrapper styles leave
        // asProperty unset, since the id goes into an enclosing array or object instead.
        case EXISTING_PROPERTY:
            typeInfo.include = WritableTypeId.Inclusion.PAYLOAD_PROPERTY;
            typeInfo.asProperty = getPropertyName();
            break;
        case EXTERNAL_PROPERTY:
            typeInfo.include = WritableTypeId.Inclusion.PARENT_PROPERTY;
            typeInfo.asProperty = getPropertyName();
            break;
        case PROPERTY:
            typeInfo.include = WritableTypeId.Inclusion.METADATA_PROPERTY;
            typeInfo.asProperty = getPropertyName();
            break;
        case WRAPPER_ARRAY:
            typeInfo.include = WritableTypeId.Inclusion.WRAPPER_ARRAY;
            break;
        case WRAPPER_OBJECT:
            typeInfo.include = WritableTypeId.Inclusion.WRAPPER_OBJECT;
            break;
        default:
            // Every JsonTypeInfo.As constant is handled above. Reaching this branch means the
            // switch and the enum disagree.
            VersionUtil.throwInternal();
        }
        return typeInfo;
    }

    public WritableTypeId createTypeInfoWithId(Object value, JsonToken valueShape, Object id)
    {
        // The id is added on top of the settings from createTypeInfo. Subclasses overriding
        // createTypeInfo still affect this result.
        WritableTypeId typeInfo = createTypeInfo(value, valueShape);
        typeInfo.id = id;
        return typeInfo;
    }

    public WritableTypeId createTypeInfoWithClass(Object value, Class<?> typeClass, JsonToken valueShape)
    {
        // Like createTypeInfoWithId, but records the value class instead of an id.
        WritableTypeId typeInfo = createTypeInfo(value, valueShape);
        typeInfo.forValueType = typeClass;
        return typeInfo;
    }

    public abstract WritableTypeId writeTypePrefix(JsonGenerator g, WritableTypeId typeId) throws IOException;
    public abstract WritableTypeId writeTypeSuffix(JsonGenerator g, WritableTypeId typeId) throws IOException;
}
