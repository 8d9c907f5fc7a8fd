package app.jsontype;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;

import java.util.Collection;

import com.fasterxml.jackson.databind.cfg.MapperConfig;

/**
 * Helper object that collects subtypes for a base type.
 */
public abstract class NamedTypeResolver
{
    /**
     * Collects subtypes for the given annotated class.
     * 
     * @param baseType Type of values for which subtypes are to be resolved
     * 
     * @return Set of subtypes (with possible names)
     */
    public abstract Collection<NamedType> collectSubtypesByClassForSerialization(MapperConfig<?> config,
    		AnnotatedClass baseType);

    /**
     * Collects subtypes for the given member and its declared type.
     * 
     * @param baseType Member whose subtypes are to be resolved
     * 
     * @return Set of subtypes (with possible names)
     */
    public abstract Collection<NamedType> collectSubtypesByTypeIdForSerialization(
    		MapperConfig<?> config, AnnotatedMember baseType, JavaType actualType);

    /**
     * Collects subtypes for the given annotated class.
     * 
     * @param baseType Type of values for which subtypes are to be resolved
     * 
     * @return Set of subtypes (with possible names)
     */
    public abstract Collection<NamedType> collectSubtypesByClassForDeserialization(
    		MapperConfig<?> config, AnnotatedClass baseType);

    /**
     * Collects subtypes for the given member and its declared type.
     * 
     * @param baseType Member whose subtypes are to be resolved
     * 
     * @return Set of subtypes (with possible names)
     */
    public abstract Collection<NamedType> collectSubtypesByTypeIdForDeserialization(
    		MapperConfig<?> config, AnnotatedMember baseType, JavaType actualType);
}
