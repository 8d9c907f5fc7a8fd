/*
 * Maps between Java classes and string type ids for Jackson polymorphic handling, using either a
 * bound name or the class name after its last dot. create builds an instance for serialization or
 * for deserialization from the known subtypes. On serialization, idFromClass fills the class-to-id
 * map lazily under a lock. On deserialization, ids are looked up in the id-to-type map fixed at
 * creation.
 */
package typeid;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;

import app.jsontype.NamedType;

/**
 * Type id resolver that uses type names as type ids: either the name
 * explicitly bound to a subtype, or the short class name.
 */
public class TypeNameIdResolver extends TypeIdResolverBase
{
    protected final MapperConfig<?> config;

    /**
     * Keyed by fully qualified class name, and grows as new classes are serialized.
     */
    protected final Map<String, String> typeToId;
    /**
     * Null when the instance was created for serialization.
     */
    protected final Map<String, JavaType> idToType;

    protected TypeNameIdResolver(MapperConfig<?> cfg, JavaType baseType,
                                 Map<String, String> typeToId, Map<String, JavaType> idToType)
	{
        super(baseType, cfg.getTypeFactory());
        this.config = cfg;
        this.typeToId = typeToId;
        this.idToType = idToType;
    }

    /**
     * "a.b.Outer$Inner" becomes "Outer$Inner", and a name with no dots is returned whole.
     */
    protected static String shortClassName(Class<?> cls) {
    	String n = cls.getName();
    	int i = n.lastIndexOf('.');        	
    	if (i >= 0) {
    		n = n.substring(i+1);
        }
    	return n;
    }
    
    /**
     * Factory method for constructing an instance, and initializing its contents
     * with name/class bindings.
     *
     * @param subtypes (optional) collection of known name/type bindings.
     */
    public static TypeNameIdResolver create(MapperConfig<?> config, JavaType baseType,
                                            Collection<NamedType> subtypes, boolean forSer, boolean forDeser)
    {
        // Exactly one of forSer and forDeser must be true, so passing both or neither is rejected.
        if (forSer == forDeser) { // sanity check
            throw new IllegalArgumentException();
        }
        Map<String, JavaType> idToType = null;
        Map<String, String> typeToId = null;
        
        if (forSer) {
            typeToId = new HashMap<String,String>();
        }
        if (forDeser) {
            idToType = new HashMap<String,JavaType>();
            // A deserialization instance still gets an empty class-to-id map for idFromClass to
            // fill.
            typeToId = new TreeMap<String,String>();
        }
        if (subtypes != null) {
            for (NamedType t : subtypes) {
                final Class<?> cls = t.getType();
                // An explicit name wins. Otherwise a subtype com.x.Dog gets the id "Dog".
                final String tid = t.hasName() ? t.getName() : shortClassName(cls);
                if (forSer) {
                    typeToId.put(cls.getName(), tid);
                }
                if (forDeser) {
                    JavaType prev = idToType.get(tid);
                    // When two subtypes share an id, the more specific one is kept. Animal then
                    // Dog stores Dog, because Dog is not assignable from Animal. Dog then Animal
                    // also keeps Dog, because Animal is assignable from Dog. For unrelated
                    // classes, the later one replaces the earlier.
                    if (prev == null || !cls.isAssignableFrom(prev.getRawClass())) {
                        idToType.put(tid, config.constructType(cls));
                    }
                }
            }
        }
        return new TypeNameIdResolver(config, baseType, typeToId, idToType);
    }

    /*
    /**********************************************************************
    /* Public API
    /**********************************************************************
     */

    @Override
    public JsonTypeInfo.Id getMechanism() { return JsonTypeInfo.Id.NAME; }

    @Override
    public String idFromValue(Object value) {
        return idFromClass(value.getClass());
    }

    @Override
    public String getDescForKnownTypeIds() {
    	// Copies the ids into a TreeSet so the listing comes out sorted, for example "[Cat, Dog]".
    	return new TreeSet<>(idToType.keySet()).toString();
    }
    
    @Override
    public JavaType typeFromId(DatabindContext context, String id) 
    {
    	return lookupType(id);
    }

    @Override
    public String idFromValueAndType(Object value, Class<?> suggestedType) {
        // With no value, the suggested type decides the id.
        if (value == null) {
            return idFromClass(suggestedType);
        }
        return idFromValue(value);
    }

    /*
    /**********************************************************************
    /* Internal methods
    /**********************************************************************
     */

    protected JavaType lookupType(String id) {
    	return idToType.get(id);
    }
    
    protected String idFromClass(Class<?> clazz)
    {
        if (clazz == null) return null;
        // resolve the raw class through the type factory
        Class<?> currentClass = _typeFactory.constructType(clazz).getRawClass();
        // The key is the raw class name as resolved by the type factory, matching the keys create
        // stores.
        String key = currentClass.getName();
        String name;

        // The lock makes the check, compute and put run as one step, because the HashMap or
        // TreeMap is not thread-safe by itself.
        synchronized (typeToId) {
            name = typeToId.get(key);
            if (name == null) { // not yet; must figure out
                // A type name declared by annotation takes precedence over the short class name.
                if (config.isAnnotationProcessingEnabled()) {
                    BeanDescription beanDesc = config.introspectClassAnnotations(currentClass);
                    name = config.getAnnotationIntrospector().findTypeName(beanDesc.getClassInfo());
                }
                if (name == null) { // not renamed by annotations, use default
                	name = shortClassName(currentClass);
                }
                // The computed name is cached, so each class's annotations are introspected once.
                typeToId.put(key, name);
            }
        }
        return name;
    }
    
    /*
    /**********************************************************************
    /* Standard methods
    /**********************************************************************
     */

    @Override
    public String toString()  {
    	return String.format("[%s; id-to-type=%s]", TypeNameIdResolver.class.getName(), idToType);
    }
}
