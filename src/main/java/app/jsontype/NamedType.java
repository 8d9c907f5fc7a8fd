package app.jsontype;

import java.io.Serializable;

/**
 * Holder for a type and its optional logical name, used for polymorphic
 * type handling.
 */
public final class NamedType
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Type for which name is given; never null.
     */
    protected final Class<?> type;

    /**
     * Optional name associated with the type
     */
    protected String name;

    /**
     * Hash code of the type's class name.
     */
    protected final int hash;

    /**
     * The type must not be null; a null makes the constructor below throw NullPointerException.
     */
    public NamedType(Class<?> t) { this(t, null); }

    public NamedType(Class<?> t, String n)
    {
        type = t;
        // The hash comes only from the class name. This matches equals, which ignores the name.
        hash = t.getName().hashCode();
        setName(n);
    }

    /*
    /**********************************************************************
    /* Accessors
    /**********************************************************************
     */

    public String getName() { return name; }

    public Class<?> getType() { return type; }

    public boolean hasName() { return name != null; }
    
    /*
    /**********************************************************************
    /* Mutators
    /**********************************************************************
     */

    public void setName(String n)
    {
        // an empty name is stored as no name
        name = (n == null || n.length() == 0) ? null : n;
    }

    /*
    /**********************************************************************
    /* Standard methods
    /**********************************************************************
     */

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null) return false;
        // Exact class match. The class is final, so no other class can compare equal.
        if (o.getClass() != NamedType.class) return false;

        NamedType other = (NamedType) o;
        // only the class is compared, not the name
        if (type != other.type) return false;
        return true;
    }

    /**
     * Name takes no part in equals or hashCode. So setName can be called on an instance already
     * held in a hash set or used as a map key.
     */
    @Override public int hashCode() { return hash; }
    
    @Override
    public String toString() {
        return new StringBuilder()
                .append("[NamedType, class ")
                .append(type.getName())
                .append(", name: ")
                .append(name == null ? "null" : ("'"+name+"'"))
                .append("]") .toString();
    }
}
