/*
 * Holds an account's id, name, email, creation time and a string-to-string meta map, with getters,
 * setters and a readable toString. The no-argument and one-String constructors start meta as an
 * empty map, so it stays non-null unless setMeta stores null. getMeta returns the live map, so
 * changes made through it alter this profile.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Example
public class PartnerAccountProfile {
    @Example("3")
    private Map<String, String> meta;
    private long id;
    private String name;
    private String email;
    private Date created;

    public PartnerAccountProfile() {
        this.meta = new HashMap<String, String>();
    }

    public Date getCreated() {
        return this.created;
    }

    public String getEmail() {
        return this.email;
    }

    public long getId() {
        return this.id;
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

    public void setEmail(String xiEmail) {
        this.email = xiEmail;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMeta(Map<String, String> xiMeta) {
        this.meta = xiMeta;
    }

    public void setName(String xiName) {
        this.name = xiName;
    }

    @Override
    public String toString() {
        return "PartnerAccountProfile{id=" + this.id + ", name='" + this.name + '\'' + ", email='" + this.email + '\'' + ", created=" + this.created + ", meta=" + this.meta + '}';
    }

    /**
     * The argument is never read. The profile gets a random id, the current time as created, and
     * two meta entries.
     */
    public PartnerAccountProfile(String xxx) {
        this.meta = new HashMap<String, String>();
        // Math.random() lies in [0, 1), so the id is a non-negative long, and two calls can
        // produce the same id.
        this.id = (long) (Math.random() * Long.MAX_VALUE);
        this.name = "John Smith";
        this.email = "cto@company.example";
        this.created = new Date();
        this.meta.put("city", "Sofia");
        this.meta.put("phone", "+555-000-111");
    }

    public PartnerAccountProfile(long id, String name, String email, Date created, Map<String, String> meta) {
        this.meta = new HashMap<String, String>();
        this.id = id;
        this.name = name;
        this.email = email;
        this.created = created;
        // putAll copies the entries into this object's own map, so later changes to the caller's
        // map do not appear here. A null meta throws NullPointerException.
        this.meta.putAll(meta);
    }
}
