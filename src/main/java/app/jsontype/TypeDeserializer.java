package app.jsontype;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;

/**
 * Handles type information for polymorphic deserialization.
 */
public abstract class TypeDeserializer
{
    /*
    /**********************************************************************
    /* API
    /**********************************************************************
     */

    public abstract TypeDeserializer forProperty(BeanProperty prop);

    /**
     * Accessor for id resolver instance that deserializer uses.
     */
    public abstract TypeIdResolver getTypeIdResolver();
    
    /**
     * Accessor for type of value (class) that represents default implementation
     * type to use when type id is missing; if any.
     */
    public abstract Class<?> getDefaultImpl();

    /**
     * Accessor for name of the property that holds the type id, if any.
     */
    public abstract String getPropertyName();

    /**
     * Accessor for how the type id is included.
     */
    public abstract JsonTypeInfo.As getInclusion();

    /*
    /**********************************************************************
    /* Actual deserialization methods
    /**********************************************************************
     */

    /**
     * Reads the current scalar value if it fits the raw class of the given type.
     *
     * @param p Active parser being used for deserialization 
     * @param ctxt Context for deserialization
     * @param baseType Type the value is expected to match
     *
     * @return Scalar value, or null if it does not fit
     *
     * @throws IOException
     */
    public static Object deserializeIfNatural(JsonParser p, DeserializationContext ctxt,
            JavaType baseType)
        throws IOException
    {
        return deserializeFromScalar(p, ctxt, baseType.getRawClass());
    }

    /**
     * Returns the current string, int, double or boolean value if it is
     * assignable to the given type; null otherwise.
     */
    public static Object deserializeFromScalar(JsonParser p, DeserializationContext ctxt, Class<?> type) throws IOException {
        
        JsonToken t = p.currentToken();
        // A null token gives null, the same result as a value that does not fit.
        if (t == null) {
            return null;
        }
        // Each case matches only when type is a supertype of the boxed result. For an int token,
        // Object, Number or Serializable match. int.class and Long.class do not, so they fall
        // through to null.
        switch (t) {
        case VALUE_STRING:
            // A string token matches String, CharSequence, Comparable, Serializable and Object.
            if (type.isAssignableFrom(String.class)) {
                return p.getText();
            }
            break;
        case VALUE_NUMBER_INT:
            if (type.isAssignableFrom(Integer.class)) {
                return p.getIntValue();
            }
            break;
        case VALUE_NUMBER_FLOAT:
            if (type.isAssignableFrom(Double.class)) {
                return p.getDoubleValue();
            }
            break;
        // Both boolean tokens accept Boolean or any supertype. They return the shared constants
        // rather than a new object.
        case VALUE_TRUE:
            if (type.isAssignableFrom(Boolean.class)) {
                return Boolean.TRUE;
            }
            break;
        case VALUE_FALSE:
            if (type.isAssignableFrom(Boolean.class)) {
                return Boolean.FALSE;
            }
        default:
        }
        // Tokens such as START_OBJECT, START_ARRAY or null values always end here.
        return null;
    }
    
    public abstract Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException;

    public abstract Object deserializeWithType(JsonParser p, DeserializationContext ctxt) throws IOException;

    public abstract Object deserializeArray(JsonParser p, DeserializationContext ctxt)  throws IOException;
    
    public abstract Object deserializeObject(JsonParser p, DeserializationContext ctxt)  throws IOException;
    
}
