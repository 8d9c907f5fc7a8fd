package app.jsontype;

import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;

/**
 * Interface for reversible type resolution; getting an id from POJO, and
 * resolving the Java type for a matching id.
 */
public interface TypeIdResolver
{
    /*
    /**********************************************************************
    /* Life cycle
    /**********************************************************************
     */

    /**
     * Method called to indicate base type for which resolver is used.
     */
    void init(JavaType bt);
    
    /*
    /**********************************************************************
    /* API
    /**********************************************************************
     */

    /**
     * Method for serializers to call, to determine id to write
     * out to identify the actual type.
     */
    String idFromValue(Object value);
    
    /**
     * Method for serializers to call, to determine id to write
     * out to identify the specified type.
     */
    String idFromValueAndType(Object value, Class<?> suggestedType);
    
    /**
     * Method called to figure out id value to use for the base type.
     */
    String idFromBaseType();

    /**
     * Method called when a type id has been read, and the matching Java type
     * needs to be resolved.
     * 
     * @param id Type id to map to Java type
     * @param context Context, for reporting problems, if needed
     * 
     * @return Resolved Java type
     */
    JavaType typeFromId(DatabindContext context, String id) throws IOException;

    /**
     * Method called to get a String that describes the set of valid type
     * ids for resolver.
     */
    String getDescForKnownTypeIds();
}
