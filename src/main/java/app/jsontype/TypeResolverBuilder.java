package app.jsontype;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializationConfig;

import java.util.Collection;

/**
 * Builder used for creating {@link TypeDeserializer} and
 * {@link TypeSerializer} instances, used for polymorphic type handling.
 */
public interface TypeResolverBuilder<T extends TypeResolverBuilder<T>>
{
    /**
     * Every configuration method returns T, the implementing builder's own type. This lets calls
     * be chained without casts. Implementations are expected to return the builder itself.
     */
    T init(JsonTypeInfo.Id idType, TypeIdResolver idRes);

    /**
     * Method called to register non-default inclusion 
     * criteria.
     */
    T inclusion(JsonTypeInfo.As includeAs);

    /**
     * Method called to specify name of property to use for type
     * identifier.
     */
    T typeProperty(String typeIdPropertyName);

    /**
     * Method called to define default implementation to use when type
     * id is missing.
     */
    T defaultImpl(Class<?> defaultImpl);

    /**
     * Method used to define whether value of property identifying
     * type should be exposed to deserializer or not.
     */
    T typeIdVisibility(boolean isVisible);

    /**
     * Accessor for type used as the default implementation; if any.
     *
     * @return Type used as default implementation, if any;
     *   null if none.
     */
    Class<?> getDefaultImpl();
    
    /**
     * Method called to build a {@link TypeDeserializer} instance with given
     * configuration and parameters.
     */
    TypeDeserializer buildTypeDeserializer(DeserializationConfig config,
           JavaType baseType, Collection<NamedType> subtypes);

    /**
     * Method called to build a {@link TypeSerializer} instance with given
     * configuration and parameters.
     */
    TypeSerializer buildTypeSerializer(SerializationConfig config,
           JavaType baseType, Collection<NamedType> subtypes);
}
