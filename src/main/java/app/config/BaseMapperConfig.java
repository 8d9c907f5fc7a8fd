/*
 * Provides the shared base for immutable Jackson mapper configurations. It holds the collaborators
 * every derived config uses: a mix-in resolver, a subtype resolver, a root-name lookup and the
 * per-type ConfigOverrides. It answers per-type questions by layering settings, starting from
 * global defaults, then annotation information where an introspector exists, then per-type
 * overrides. Feature changes go through withFeaturesEnabled or withFeaturesDisabled. These compute
 * a new bitmask and call the abstract withFeatures only when the bits actually change. The copy
 * constructor carries every collaborator reference over unchanged, so derived configs keep reading
 * the same overrides and resolvers.
 */
package app.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.cfg.BaseSettings;
import com.fasterxml.jackson.databind.cfg.ConfigFeature;
import com.fasterxml.jackson.databind.cfg.ConfigOverride;
import com.fasterxml.jackson.databind.cfg.ConfigOverrides;
import com.fasterxml.jackson.databind.cfg.ContextAttributes;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.SimpleMixInResolver;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;
import com.fasterxml.jackson.databind.jsontype.SubtypeResolver;
import com.fasterxml.jackson.databind.util.RootNameLookup;

/**
 * Base class for mapper configuration objects. Instances are not modified;
 * feature changes produce a new instance through {@link #withFeatures(long)}.
 *
 * @param <T> Self-reference used for chaining calls, resolving to the actual
 *            type of configuration instance
 */
public abstract class BaseMapperConfig<CFG extends ConfigFeature, T extends BaseMapperConfig<CFG, T>>
        extends MapperConfig<T> {
    /**
     * Returned by getConfigOverride when a type has no entry, so that method never returns null
     * and callers can read its getters directly.
     */
    protected final static ConfigOverride defaultOverride = ConfigOverride.empty();

    /**
     * Bitmap that indicates which features should be enabled by default.
     */
    private final static int defaultFeatures;

    static {
        // Computed once at class load from the MapperFeature values that are enabled by default;
        // the base constructor hands these bits to MapperConfig as the starting feature set.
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

    /**
     * Consulted only by findMixInClassFor, which forwards the lookup to it unchanged.
     */
    protected final SimpleMixInResolver introspector;

    /**
     * Type-to-name resolver
     */
    protected final SubtypeResolver subtypeResolver;

    /**
     * Supplies the root name in getDefaultAttributesFor and getDefaultAttributesForClass whenever
     * attributes is null.
     */
    protected final RootNameLookup accessorNaming;

    /**
     * When non-null, this name is returned for every type ahead of accessorNaming; the base
     * constructor sets it to null and the copy constructor keeps the source's value.
     */
    protected final PropertyName attributes;

    /**
     * Returned as-is by getConfigClass; null after the base constructor.
     */
    protected final Class<?> configClass;

    /**
     * Returned by getVisibilityChecker; the base constructor starts it as the empty
     * ContextAttributes rather than null.
     */
    protected final ContextAttributes visibilityChecker;

    /**
     * Container for per-type configuration overrides.
     */
    protected final ConfigOverrides configOverrides;

    /*
    /**********************************************************
    /* Life-cycle: construction
    /**********************************************************
     */

    protected BaseMapperConfig(BaseSettings base, SubtypeResolver str, SimpleMixInResolver ai, RootNameLookup accessorNaming,
                               ConfigOverrides configOverrides) {
        // Feature bits start from the collected defaults; a changed bitmask is carried by the copy
        // constructor below.
        super(base, defaultFeatures);
        introspector = ai;
        subtypeResolver = str;
        this.accessorNaming = accessorNaming;
        // With attributes null, root-name lookups fall through to accessorNaming.
        attributes = null;
        configClass = null;
        visibilityChecker = ContextAttributes.getEmpty();
        this.configOverrides = configOverrides;
    }

    /**
     * Shares every field with src and replaces only the mapper feature bits, giving a config that
     * differs from src in features alone.
     */
    protected BaseMapperConfig(BaseMapperConfig<CFG, T> src, long mapperFeatures) {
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

    abstract protected T withFeatures(long newFeatureFlags);

    public PropertyName getDefaultAttributesFor(JavaType type) {
        // Example: with attributes null and a type T, the result is accessorNaming.findRootName(T,
        // this); once attributes is non-null, that same name is returned whatever T is.
        return attributes != null ? attributes : accessorNaming.findRootName(type, this);
    }

    public PropertyName getDefaultAttributesForClass(Class<?> type) {
        return attributes != null ? attributes : accessorNaming.findRootName(type, this);
    }

    public final Class<?> getConfigClass() {
        return configClass;
    }

    public final ContextAttributes getVisibilityChecker() {
        return visibilityChecker;
    }

    @Override
    public final Class<?> findMixInClassFor(Class<?> cls) {
        return introspector.findMixInClassFor(cls);
    }

    @Override
    public final ConfigOverride getConfigOverride(Class<?> type) {
        ConfigOverride overrides = configOverrides.findOverride(type);
        return (overrides == null) ? defaultOverride : overrides;
    }

    @Override
    public final JsonInclude.Value getDefaultInclusion(Class<?> baseType, Class<?> propType) {
        // The property type's own value is the fallback. When the base type yields no type
        // override, it is returned unchanged; otherwise the base type's value is merged with it
        // through withOverrides.
        JsonInclude.Value def = getConfigOverride(propType).getIncludeAsProperty();
        // This value already layers baseType's own include override over the global default
        // inclusion, so the final result stacks three levels: global, then base type, then the
        // property type's as-property setting.
        JsonInclude.Value prop = getDefaultPropertyInclusion(baseType);
        if (prop == null) {
            return def;
        }
        return prop.withOverrides(def);
    }

    @Override
    public Boolean getDefaultMergeable() {
        return configOverrides.getDefaultMergeable();
    }

    @Override
    public final JsonFormat.Value getDefaultPropertyFormat(Class<?> type) {
        // Only a per-type format counts here, with no global fallback; when the type has no
        // override or no format, the inherited EMPTY_FORMAT is returned instead of null.
        ConfigOverride overrides = configOverrides.findOverride(type);
        if (overrides != null) {
            JsonFormat.Value format = overrides.getFormat();
            if (format != null) {
                return format;
            }
        }
        return EMPTY_FORMAT;
    }

    @Override
    public final JsonInclude.Value getDefaultPropertyInclusion(Class<?> baseType) {
        JsonInclude.Value g = getConfigOverride(baseType).getInclude();
        JsonInclude.Value g2 = getDefaultOverrides();
        // The per-type value overrides the global default; when there is no global default, the
        // per-type value is returned as it is.
        return (g2 == null) ? g : g2.withOverrides(g);
    }

    @Override
    public final JsonSetter.Value getDefaultSetterInfo() {
        return configOverrides.getDefaultSetterInfo();
    }

    @Override
    public final VisibilityChecker<?> getDefaultVisibilityChecker(Class<?> baseType, AnnotatedClass ann) {
        // Resolution order: global visibility (with disabled auto-detect features forced to NONE),
        // then class annotations, then the per-type override, each later step taking precedence
        // over the earlier.
        @SuppressWarnings("unchecked")
        VisibilityChecker<?> defaultVis = getDefaultVisibilityChecker();

        // then annotation-based overrides
        AnnotationIntrospector intr = getAnnotationIntrospector();
        // Without an annotation introspector, the annotation step is skipped and the global
        // visibility passes straight to the per-type step.
        if (intr != null) {
            defaultVis = intr.findAutoDetectVisibility(ann, defaultVis);
        }

        // and per-type overrides
        ConfigOverride overrides = configOverrides.findOverride(baseType);
        if (overrides != null) {
            defaultVis = defaultVis.withOverrides(overrides.getVisibility());
        }
        return defaultVis;
    }

    /*
    /**********************************************************
    /* Accessors
    /**********************************************************
     */

    public Boolean findBooleanOverride(Class<?> tpe) {
        // Resolves the mergeable flag: a non-null per-type value wins, otherwise the global
        // default mergeable setting is returned, which may itself be null.
        ConfigOverride override = configOverrides.findOverride(tpe);
        if (override != null) {
            Boolean b = override.getMergeable();
            if (b != null) {
                return b;
            }
        }
        return configOverrides.getDefaultMergeable();
    }

    public final JsonInclude.Value getDefaultOverrides() {
        // Global inclusion default that getDefaultPropertyInclusion layers per-type settings over.
        return configOverrides.getDefaultInclusion();
    }

    public final JsonIgnoreProperties.Value findInclusionOverride(Class<?> tpe) {
        // Unlike getConfigOverride, this returns null both when there is no per-type override and
        // when the override has no ignorals.
        ConfigOverride override = configOverrides.findOverride(tpe);
        if (override != null) {
            JsonIgnoreProperties.Value v = override.getIgnorals();
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    public final JsonIgnoreProperties.Value findInclusion(Class<?> tpe, AnnotatedClass memb) {
        AnnotationIntrospector intr = getAnnotationIntrospector();
        // Ignorals from memb's annotations form the base and tpe's per-type override is merged
        // over them; with no introspector, the annotation side is null and only the override
        // remains.
        return JsonIgnoreProperties.Value.merge(intr == null ? null : intr.findPropertyIgnorals(memb), findInclusionOverride(tpe));
    }

    public final VisibilityChecker<?> getDefaultVisibilityChecker() {
        VisibilityChecker<?> defaultVis = configOverrides.getDefaultVisibility();
        // Turn off visibility for every auto-detection feature that is disabled
        if ((_mapperFeatures & autoDetectFeatures) != autoDetectFeatures) {
            if (!isEnabled(MapperFeature.AUTO_DETECT_FIELDS)) {
                defaultVis = defaultVis.withFieldVisibility(JsonAutoDetect.Visibility.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_GETTERS)) {
                defaultVis = defaultVis.withGetterVisibility(JsonAutoDetect.Visibility.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_IS_GETTERS)) {
                defaultVis = defaultVis.withIsGetterVisibility(JsonAutoDetect.Visibility.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_SETTERS)) {
                defaultVis = defaultVis.withSetterVisibility(JsonAutoDetect.Visibility.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_CREATORS)) {
                defaultVis = defaultVis.withCreatorVisibility(JsonAutoDetect.Visibility.NONE);
            }
        }
        return defaultVis;
    }

    public final PropertyName getRootAttributes() {
        return attributes;
    }

    /**
     * @return Resolver used for determining the name of a given type.
     */
    public final SubtypeResolver getSubtypeResolver() {
        return subtypeResolver;
    }

    /*
    /**********************************************************
    /* Configuration methods; features that are enabled/disabled
    /**********************************************************
     */

    public final T withFeaturesEnabled(MapperFeature... features) {
        // Example: enabling a feature whose bit is already set leaves flags equal to
        // _mapperFeatures, so this instance is returned and withFeatures is not called; otherwise
        // a new config carries the combined bits.
        long flags = _mapperFeatures;
        for (MapperFeature curr : features) {
            flags |= curr.getMask();
        }
        if (flags == _mapperFeatures) {
            // The unchecked cast relies on T being the concrete self-type of this config.
            return (T) this;
        }
        return withFeatures(flags);
    }

    public final T withFeaturesDisabled(MapperFeature... features) {
        // Mirror of withFeaturesEnabled that clears each mask; disabling features that are already
        // off returns this unchanged.
        long flags = _mapperFeatures;
        for (MapperFeature curr : features) {
            flags &= ~curr.getMask();
        }
        if (flags == _mapperFeatures) {
            return (T) this;
        }
        return withFeatures(flags);
    }
}
