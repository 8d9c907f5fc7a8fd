/*
 * Holds a reseller's id, name, email, creation time, deactivation time, last-edit time, editor, a
 * references flag and a meta map. The no-argument and one-String constructors start meta empty,
 * while the full constructor stores the caller's map. toString prints only id, name, email,
 * created and meta. deactivated, hasAnyReferences, lastEdit and editor therefore never show in
 * that output.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Example
public class PartnerResellerProfile {
    private Date created;
    private Date deactivated;
    private String email;
    private String editor;
    /**
     * This is a boxed Boolean, so it is null until it is set. Unboxing a null into a boolean
     * throws NullPointerException.
     */
    private Boolean hasAnyReferences;
    private long id;
    private Date lastEdit;
    private Map<String, String> meta;
    private String name;

    public PartnerResellerProfile() {
        this.meta = new HashMap<String, String>();
    }

    public Date getCreated() {
        return this.created;
    }

    public Date getDeactivated() {
        return this.deactivated;
    }

    public String getEditor() {
        return this.editor;
    }

    public String getEmail() {
        return this.email;
    }

    public Boolean getHasAnyReferences() {
        return this.hasAnyReferences;
    }

    public long getId() {
        return this.id;
    }

    public Date getLastEdit() {
        return this.lastEdit;
    }

    public Map<String, String> getMeta() {
        return this.meta;
    }

    public String getName() {
        return this.name;
    }

    public void setCreated(Date xiCreated) {
        this.created = xiCreated;
    }

    public void setDeactivated(Date xiDeactivated) {
        this.deactivated = xiDeactivated;
    }

    public void setEditor(String xiEditor) {
        this.editor = xiEditor;
    }

    public void setEmail(String xiEmail) {
        this.email = xiEmail;
    }

    public void setHasAnyReferences(Boolean hasAnyReferences) {
        this.hasAnyReferences = hasAnyReferences;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastEdit(Date xiLastEdit) {
        this.lastEdit = xiLastEdit;
    }

    public void setMeta(Map<String, String> xiMeta) {
        this.meta = xiMeta;
    }

    public void setName(String xiName) {
        this.name = xiName;
    }

    @Override
    public String toString() {
        return "PartnerResellerProfile{id=" + this.id + ", name='" + this.name + '\'' + ", email='" + this.email + '\'' + ", created=" + this.created + ", meta=" + this.meta + '}';
    }

    /**
     * The argument is never read. The reseller gets a random non-negative id, the current time as
     * created, and three meta entries whose values repeat their keys. The deactivation and edit
     * fields stay null.
     */
    public PartnerResellerProfile(String xxx) {
        this.meta = new HashMap<String, String>();
        this.id = (long) (Math.random() * Long.MAX_VALUE);
        this.name = "Reseller 1";
        this.email = "email@shop.example";
        this.created = new Date();
        this.meta.put("address", "address");
        this.meta.put("phone", "phone");
        this.meta.put("contact", "contact");
    }

    /**
     * The new map is replaced by the caller's meta reference. meta can therefore be null, and
     * changes on either side are shared.
     */
    public PartnerResellerProfile(long id, String name, String email, Date created, Map<String, String> meta, Date deactivated, Boolean hasAnyReferences, Date lastEdit, String editor) {
        this.meta = new HashMap<String, String>();
        this.id = id;
        this.name = name;
        this.email = email;
        this.created = created;
        this.meta = meta;
        this.deactivated = deactivated;
        this.hasAnyReferences = hasAnyReferences;
        this.lastEdit = lastEdit;
        this.editor = editor;
    }
}
