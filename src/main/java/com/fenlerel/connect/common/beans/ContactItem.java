/*
 * Represents one field of a contact as a key with a value, a type and a primary flag. A static
 * lookup finds a value by its key, and primary phone or email items count as identifiers.
 */
package com.fenlerel.connect.common.beans;

import java.util.List;
import java.util.UUID;

public class ContactItem {
    private String key;
    private String value;
    private ContactItemType type;

    private boolean primary;

    public ContactItem() {
    }

    /**
     * Returns the value of the first item whose key equals name. It returns null for a null list
     * or when nothing matches. Each key in the list must be non-null.
     */
    public static String find(List<ContactItem> from, String name) {

        if (from == null)
            return null;

        for (ContactItem c : from)
            if (c.getKey().equals(name))
                return c.getValue();

        return null;
    }

    /**
     * Uses the same test as ContactSyncAction.loadIdentificators, so the two must change together.
     */
    public boolean checkIfIsIdentificator() {
        return isPrimary() &&
                (getType() == ContactItemType.phone ||
                        getType() == ContactItemType.email);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactItem that = (ContactItem) o;

        if (primary != that.primary) return false;
        // equals and hashCode use the same four fields, so items work in sets and as map keys. A
        // null key, value or type is equal only to null.
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (type != that.type) return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    public String getKey() {
        return key;
    }

    public ContactItemType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (primary ? 1 : 0);
        return result;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setType(ContactItemType type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gives the item a random UUID key, so find cannot locate it by a known key. primary stays
     * false, so the item is never an identifier.
     */
    public ContactItem(String name)
    {
        key = UUID.randomUUID().toString();
        this.value = name;
        type = ContactItemType.name;
    }

    public ContactItem(String key, String value, ContactItemType type, boolean primary) {
        this.key = key;
        this.value = value;
        this.type = type;
        this.primary = primary;
    }
}
