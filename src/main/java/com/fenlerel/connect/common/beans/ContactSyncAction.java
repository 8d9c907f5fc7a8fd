/*
 * Describes one save or remove step for a contact, identified by an id and carrying its contact
 * items. The static helpers extract the values of its primary phone and email items. The
 * constructors build sample actions from a comma-separated name list, or from an email and a name.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncAction {
    public enum Type {
        save,
        remove
    }

    private Type type;
    private String id;
    private List<ContactItem> items;

    public ContactSyncAction() {
        items = new ArrayList<>();
    }

    public static List<String> loadIdentificators(ContactSyncAction syncAction) {
        return loadIdentificators(syncAction.getItems());
    }

    /**
     * Keeps the list's order and its duplicates. The list must be non-null.
     */
    public static List<String> loadIdentificators(List<ContactItem> contactItems) {
        final List<String> result = new ArrayList<>();

        for (ContactItem item : contactItems) {

            if (item.isPrimary() &&
                    (item.getType() == ContactItemType.phone || item.getType() == ContactItemType.email)) {
                result.add(item.getValue());
            }
        }

        return result;
    }

    public String getId() {
        return id;
    }

    public List<ContactItem> getItems() {
        return items;
    }

    public Type getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItems(List<ContactItem> items) {
        this.items = items;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ContactSyncAction(String identifiers)
    {
        items = new ArrayList<>();
        // String.split drops trailing empty pieces, so "a,,b," gives "a", "" and "b", and each
        // becomes a non-primary name item.
        final String[] split = identifiers.split(",");
        this.id = "1";
        this.type = Type.save;
        for(String name : split)
        {
            items.add(new ContactItem(name));
        }


    }
    public ContactSyncAction(String id, Type type, String email, String name) {
        items = new ArrayList<>();
        this.id = id;
        this.type = type;
        // The email item is primary, so loadIdentificators returns only this email. The name item
        // is also primary, but its type excludes it.
        items.add(new ContactItem("email", email, ContactItemType.email, true));

        items.add(new ContactItem("name", name, ContactItemType.name, true));
    }
}
