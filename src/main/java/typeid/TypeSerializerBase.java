/*
 * Base class for Jackson type serializers that write type ids through the generator. Before the
 * prefix is written, a missing id is filled in from a resolver. writeTypePrefix must run first for
 * a value because it sets the id the generator uses, and writeTypeSuffix hands the same
 * WritableTypeId back unchanged. Missing ids go to an overridable hook that does nothing here.
 */
package typeid;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.BeanProperty;

import app.jsontype.TypeIdResolver;
import app.jsontype.TypeSerializer;

public abstract class TypeSerializerBase extends TypeSerializer {
    protected final TypeIdResolver idResolver;

    protected final BeanProperty config;

    protected TypeSerializerBase(TypeIdResolver idRes, BeanProperty config) {
        idResolver = idRes;
        this.config = config;
    }

    /*
    /**********************************************************************
    /* TypeSerializer implementation: abstract methods
    /**********************************************************************
     */

    @Override
    public WritableTypeId writeTypePrefix(JsonGenerator g, WritableTypeId typeId) throws IOException
    {
        // Filling the id first means the generator never gets a null id for a value the resolver
        // can name.
        ensureTypeId(typeId);
        return g.writeTypePrefix(typeId);
    }

    @Override
    public WritableTypeId writeTypeSuffix(JsonGenerator g, WritableTypeId typeId)
        throws IOException
    {
        return g.writeTypeSuffix(typeId);
    }

    /**
     * An id the caller already set is left as it is.
     */
    protected void ensureTypeId(WritableTypeId typeId)
    {
        // If no type id yet, need to add
        if (typeId.id == null) {
            final Object value = typeId.forValue;
            // When forValueType is known, the id comes from idFromValueAndType, which also covers
            // a null value. Otherwise the value's runtime class decides.
            final Class<?> typeForId = typeId.forValueType;
            
            // to get id, either referenced type is known (based on class);
            // or attached to value (for polymorphic types)
            typeId.id = (typeForId == null) ?
                resolveIdFromValue(value)
                : resolveIdFromValueAndType(value, typeForId);
        }
    } 
    
    /*
    /**********************************************************************
    /* Overrides
    /**********************************************************************
     */
    
    @Override public String getPropertyName() { return null; }

    /*
    /**********************************************************************
    /* Internal methods
    /**********************************************************************
     */

    protected String resolveIdFromValue(Object value)
    {
        String typeId = idResolver.idFromValue(value);
        // The null id is still returned after the hook runs, so the hook cannot supply a
        // replacement.
        if (typeId == null) {
            warnMissingId(value);
        }
        return typeId;
    }

    protected String resolveIdFromValueAndType(Object value, Class<?> type)
    {
        String typeId = idResolver.idFromValueAndType(value, type);
        if (typeId == null) {
            warnMissingId(value);
        }
        return typeId;
    }

    /**
     * Subclasses can override this to report or reject values that have no id.
     */
    protected void warnMissingId(Object value)
    {
        // nothing to do by default
    }
}
