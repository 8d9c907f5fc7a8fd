package app.config;

import app.jsontype.NamedTypeResolver;
import com.fasterxml.jackson.annotation.f_2;
import com.fasterxml.jackson.annotation.k_2;
import com.fasterxml.jackson.annotation.p_2;
import com.fasterxml.jackson.annotation.r_2;
import com.fasterxml.jackson.annotation.z_2;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.introspect.b0_2;
import com.fasterxml.jackson.databind.introspect.b_2;
import com.fasterxml.jackson.databind.introspect.e0;
import com.fasterxml.jackson.databind.util.u_2;

/**
 * Base class for mapper configuration objects. Instances are not modified;
 * feature changes produce a new instance through {@link #withFeatures(int)}.
 *
 * @param <T> Self-reference used for chaining calls, resolving to the actual
 *            type of configuration instance
 */
public abstract class BaseMapperConfig<CFG extends ConfigFeature, T extends BaseMapperConfig<CFG, T>>
        extends ConfigBase<T> {
    protected final static ConfigOverride defaultOverride = ConfigOverride.empty();

    /**
     * Bitmap that indicates which features should be enabled by default.
     */
    private final static int defaultFeatures;

    static {
        defaultFeatures = collectFeatureDefaults(MapperFeature.class);
    }

    /**
     * Mask of all auto-detection features.
     */
    private final static int autoDetectFeatures = MapperFeature.AUTO_DETECT_FIELDS.getMask()
            | MapperFeature.AUTO_DETECT_GETTERS.getMask()
            | MapperFeature.AUTO_DETECT_IS_GETTERS.getMask()
            | MapperFeature.AUTO_DETECT_SETTERS.getMask()
            | MapperFeature.AUTO_DETECT_CREATORS.getMask();

    protected final b0_2 introspector;

    /**
     * Type-to-name resolver
     */
    protected final NamedTypeResolver subtypeResolver;

    protected final u_2 accessorNaming;

    protected final com.fasterxml.jackson.databind.u_2 attributes;

    protected final Class<?> configClass;

    protected final VisibilityChecker visibilityChecker;

    /**
     * Container for per-type configuration overrides.
     */
    protected final ConfigOverrides configOverrides;

    /*
    /**********************************************************
    /* Life-cycle: construction
    /**********************************************************
     */

    protected BaseMapperConfig(ConfigBuilder base, NamedTypeResolver str, b0_2 ai, u_2 accessorNaming,
                               ConfigOverrides configOverrides) {
        // The root configuration starts with the MapperFeature defaults computed once at class
        // load; per-instance changes go through the copy constructor below.
        super(base, defaultFeatures);
        introspector = ai;
        subtypeResolver = str;
        this.accessorNaming = accessorNaming;
        // With attributes left null, getDefaultAttributesFor and getDefaultAttributesForClass fall
        // through to accessorNaming for every type.
        attributes = null;
        configClass = null;
        visibilityChecker = VisibilityChecker.empty();
        this.configOverrides = configOverrides;
    }

    /**
     * Shares every reference with src and differs only in the feature bits, so withFeatures never
     * rebuilds overrides, resolvers or the visibility checker.
     */
    protected BaseMapperConfig(BaseMapperConfig<CFG, T> src, int mapperFeatures) {
        super(src, mapperFeatures);
        introspector = src.introspector;
        subtypeResolver = src.subtypeResolver;
        accessorNaming = src.accessorNaming;
        attributes = src.attributes;
        configClass = src.configClass;
        visibilityChecker = src.visibilityChecker;
        configOverrides = src.configOverrides;
    }

    /*
    /**********************************************************
    /* Abstract methods for sub-classes
    /**********************************************************
     */

    abstract protected T withFeatures(int newFeatureFlags);

    public com.fasterxml.jackson.databind.u_2 getDefaultAttributesFor(com.fasterxml.jackson.databind.j_2 type) {
        return attributes != null ? attributes : accessorNaming.a(type, this);
    }

    public com.fasterxml.jackson.databind.u_2 getDefaultAttributesForClass(Class<?> type) {
        return attributes != null ? attributes : accessorNaming.b(type, this);
    }

    public final Class<?> getConfigClass() {
        return configClass;
    }

    public final VisibilityChecker getVisibilityChecker() {
        return visibilityChecker;
    }

    @Override
    public final Class<?> findClassFor(Class<?> cls) {
        return introspector.a(cls);
    }

    @Override
    public final ConfigOverride getConfigOverride(Class<?> type) {
        ConfigOverride overrides = configOverrides.findOverride(type);
        return (overrides == null) ? defaultOverride : overrides;
    }

    @Override
    public final r_2.b_2 getPropertyOverride(Class<?> baseType, Class<?> propType) {
        // The property type's own value is the fallback. When the base type yields no type
        // override, it is returned unchanged; otherwise the base type's value is merged with it
        // through m.
        r_2.b_2 def = getConfigOverride(propType).getPropertyValue();
        r_2.b_2 prop = getTypeOverride(baseType);
        if (prop == null) {
            return def;
        }
        return prop.m(def);
    }

    @Override
    public Boolean getDefaultBoolean() {
        return configOverrides.getDefaultBoolean();
    }

    @Override
    public final k_2.d_2 getFormatOverride(Class<?> type) {
        // A type's override counts only if it actually carries a format. Both "no override" and
        // "override without format" end in DEFAULT_FORMAT.
        ConfigOverride overrides = configOverrides.findOverride(type);
        if (overrides != null) {
            k_2.d_2 format = overrides.getFormat();
            if (format != null) {
                return format;
            }
        }
        return ConfigBase.DEFAULT_FORMAT;
    }

    @Override
    public final r_2.b_2 getTypeOverride(Class<?> baseType) {
        // The per-type value (defaultOverride when the type has none) is merged under the global
        // default override. With no global default, the per-type value is returned as is, and it
        // may be null.
        r_2.b_2 g = getConfigOverride(baseType).getTypeValue();
        r_2.b_2 g2 = getDefaultOverrides();
        return (g2 == null) ? g : g2.m(g);
    }

    @Override
    public final z_2.a_2 getDefaultPropertySettings() {
        return configOverrides.getDefaultPropertySettings();
    }

    @Override
    public final e0<?> findVisibilityFor(Class<?> baseType, b_2 ann) {
        // Order matters, and each later step is applied on top of the earlier result: global
        // defaults first, then class annotations, then per-type config overrides.
        @SuppressWarnings("unchecked")
        e0<?> defaultVis = getDefaultVisibilityChecker();

        // then annotation-based overrides
        com.fasterxml.jackson.databind.b_2 intr = getAnnotationIntrospector();
        if (intr != null) {
            defaultVis = intr.e(ann, defaultVis);
        }

        // and per-type overrides
        ConfigOverride overrides = configOverrides.findOverride(baseType);
        if (overrides != null) {
            defaultVis = defaultVis.d(overrides.getVisibility());
        }
        return defaultVis;
    }

    /*
    /**********************************************************
    /* Accessors
    /**********************************************************
     */

    public Boolean findBooleanOverride(Class<?> tpe) {
        // A per-type Boolean wins over the global default. The result is null only when both are
        // unset.
        ConfigOverride override = configOverrides.findOverride(tpe);
        if (override != null) {
            Boolean b = override.getBooleanValue();
            if (b != null) {
                return b;
            }
        }
        return configOverrides.getDefaultBoolean();
    }

    public final r_2.b_2 getDefaultOverrides() {
        return configOverrides.getDefaultOverride();
    }

    /**
     * Returns null, not an empty value, when the type has no override or its override carries no
     * inclusion.
     */
    public final p_2.a_2 findInclusionOverride(Class<?> tpe) {
        ConfigOverride override = configOverrides.findOverride(tpe);
        if (override != null) {
            p_2.a_2 v = override.getInclusion();
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    public final p_2.a_2 findInclusion(Class<?> tpe, b_2 memb) {
        com.fasterxml.jackson.databind.b_2 intr = getAnnotationIntrospector();
        // The annotation value is null when no annotation introspector is configured. It is
        // combined with the per-type override, which may also be null.
        return p_2.a_2.k(intr == null ? null : intr.J(memb), findInclusionOverride(tpe));
    }

    public final e0<?> getDefaultVisibilityChecker() {
        // Each disabled auto-detect feature forces NONE for one accessor kind. For example, with
        // only AUTO_DETECT_GETTERS cleared, getters become NONE and fields, is-getters, setters
        // and creators keep the configured defaults.
        e0<?> defaultVis = configOverrides.getDefaultVisibility();
        // Turn off visibility for every auto-detection feature that is disabled
        if ((mapperFeatures & autoDetectFeatures) != autoDetectFeatures) {
            if (!isEnabled(MapperFeature.AUTO_DETECT_FIELDS)) {
                defaultVis = defaultVis.c(f_2.c_2.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_GETTERS)) {
                defaultVis = defaultVis.a(f_2.c_2.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_IS_GETTERS)) {
                defaultVis = defaultVis.j(f_2.c_2.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_SETTERS)) {
                defaultVis = defaultVis.l(f_2.c_2.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_CREATORS)) {
                defaultVis = defaultVis.g(f_2.c_2.NONE);
            }
        }
        return defaultVis;
    }

    public final com.fasterxml.jackson.databind.u_2 getRootAttributes() {
        return attributes;
    }

    /**
     * @return Resolver used for determining the name of a given type.
     */
    public final NamedTypeResolver getSubtypeResolver() {
        return subtypeResolver;
    }

    /*
    /**********************************************************
    /* Configuration methods; features that are enabled/disabled
    /**********************************************************
     */

    public final T withFeaturesEnabled(MapperFeature... features) {
        // Returns this when the flags end up unchanged, including for an empty argument list or
        // already-enabled features. Callers can compare identity to detect a no-op. The unchecked
        // cast relies on T being this object's runtime type.
        int flags = mapperFeatures;
        for (MapperFeature curr : features) {
            flags |= curr.getMask();
        }
        if (flags == mapperFeatures) {
            return (T) this;
        }
        return withFeatures(flags);
    }

    public final T withFeaturesDisabled(MapperFeature... features) {
        // Clears each feature's bit. As in withFeaturesEnabled, an unchanged bit set returns this
        // instead of a new instance.
        int flags = mapperFeatures;
        for (MapperFeature curr : features) {
            flags &= ~curr.getMask();
        }
        if (flags == mapperFeatures) {
            return (T) this;
        }
        return withFeatures(flags);
    }
}
