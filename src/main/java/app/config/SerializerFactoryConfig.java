package app.config;

import com.fasterxml.jackson.databind.ser.g_2;
import com.fasterxml.jackson.databind.ser.r_2;
import com.fasterxml.jackson.databind.util.d_2;

import java.io.Serializable;

public final class SerializerFactoryConfig
        implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Shared zero-length arrays that stand in for null arguments. They are never written, since
     * their length is zero.
     */
    protected static final r_2[] NO_PROPERTIES = new r_2[0];
    protected static final g_2[] NO_MODIFIERS = new g_2[0];

    protected final r_2[] propertyFilters;
    protected final g_2[] serializerModifiers;
    protected final r_2[] properties;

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
        return propertyFilters.length > 0;
    }

    public boolean hasSerializerModifiers() {
        return serializerModifiers.length > 0;
    }

    public Iterable<r_2> getPropertyFilters() {
        return new d_2<r_2>(propertyFilters);
    }

    public Iterable<g_2> getSerializerModifiers() {
        return new d_2<g_2>(serializerModifiers);
    }

    public Iterable<r_2> getProperties() {
        return new d_2<r_2>(properties);
    }

    /*
    /**********************************************************
    /* Internal methods
    /**********************************************************
     */

    protected SerializerFactoryConfig(r_2[] props,
                                      r_2[] pf, g_2[] m) {
        // Null arguments become the empty arrays, so the has* checks and the Iterables never see
        // null. Non-null arrays are kept as given, not copied. Property filters fall back to
        // NO_PROPERTIES because they share its element type.
        properties = (props == null) ? NO_PROPERTIES : props;
        propertyFilters = (pf == null) ? NO_PROPERTIES : pf;
        serializerModifiers = (m == null) ? NO_MODIFIERS : m;
    }
}
