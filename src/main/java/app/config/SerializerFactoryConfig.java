/*
 * Holds three arrays of serializer extensions for a serializer factory: two of Serializers and one
 * of BeanSerializerModifier. Null arguments are replaced with shared empty arrays, so every
 * accessor can use the fields without null checks. The public constructor yields an instance whose
 * three arrays are all empty.
 */
package app.config;

import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.Serializers;
import com.fasterxml.jackson.databind.util.ArrayIterator;

import java.io.Serializable;

public final class SerializerFactoryConfig
        implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Zero-length default for both Serializers fields, shared by every instance that was given
     * null for either of them.
     */
    protected static final Serializers[] NO_PROPERTIES = new Serializers[0];
    protected static final BeanSerializerModifier[] NO_MODIFIERS = new BeanSerializerModifier[0];

    protected final Serializers[] propertyFilters;
    protected final BeanSerializerModifier[] serializerModifiers;
    protected final Serializers[] properties;

    /*
    /**********************************************************
    /* Life-cycle
    /**********************************************************
     */

    public SerializerFactoryConfig() {
        this(null, null, null);
    }

    /*
    /**********************************************************
    /* Accessors
    /**********************************************************
     */

    public boolean hasPropertyFilters() {
        // Reads the normalized field, so an instance built from null reports false here rather
        // than failing.
        return propertyFilters.length > 0;
    }

    public boolean hasSerializerModifiers() {
        return serializerModifiers.length > 0;
    }

    public Iterable<Serializers> getPropertyFilters() {
        // A new ArrayIterator is built on each call, so every caller starts from the first
        // element.
        return new ArrayIterator<Serializers>(propertyFilters);
    }

    public Iterable<BeanSerializerModifier> getSerializerModifiers() {
        return new ArrayIterator<BeanSerializerModifier>(serializerModifiers);
    }

    public Iterable<Serializers> getProperties() {
        return new ArrayIterator<Serializers>(properties);
    }

    /*
    /**********************************************************
    /* Internal methods
    /**********************************************************
     */

    protected SerializerFactoryConfig(Serializers[] props,
                                      Serializers[] pf, BeanSerializerModifier[] m) {
        // Non-null arrays are stored by reference, not copied.
        properties = (props == null) ? NO_PROPERTIES : props;
        propertyFilters = (pf == null) ? NO_PROPERTIES : pf;
        serializerModifiers = (m == null) ? NO_MODIFIERS : m;
    }
}
