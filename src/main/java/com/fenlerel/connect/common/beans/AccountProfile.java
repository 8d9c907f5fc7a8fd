/*
 * Describes a user account's profile, and two profiles are equal exactly when their ids match. A
 * single shared "unknown" profile replaces any null profile passed to normalize. A static helper
 * finds the newest update time across a list. The class is Serializable with a fixed serial
 * version.
 */
package com.fenlerel.connect.common.beans;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AccountProfile implements Serializable {
    /**
     * A fixed serial version keeps earlier serialized forms readable after recompiling, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 6179731374752409735L;

    public static final String UNKNOWN_ID = "unknown";
    /**
     * Built once in the static block with only the name and id set, so every other field keeps its
     * default value.
     */
    public static final AccountProfile unknown;

    static {
        unknown = new AccountProfile();
        unknown.setName("Unknown");
        unknown.setId(UNKNOWN_ID);

    }

    private Date updated;
    private String id;
    private String email;
    private String phone;
    private String name;
    private boolean sameSubscription;
    private String contactNativeId;
    private String nativeId;
    private String photoUrl;
    private boolean hasFilemanWithChats;
    private boolean hasOfficeWithChats;


    public AccountProfile() {
    }

    /**
     * Starts from the epoch and, at each step, keeps a date only if it is strictly later. An empty
     * list therefore returns new Date(0), and dates at or before the epoch never replace it. Each
     * profile's updated date must be non-null. For example, dates on day 5 and day 3 give day 5.
     */
    public static Date maxUpdated(List<AccountProfile> accountProfiles) {

        Date result = new Date(0);


        for (AccountProfile p : accountProfiles)
            if (p.getUpdated().after(result))
                result = p.getUpdated();

        return result;
    }

    public static AccountProfile normalize(AccountProfile accountProfile) {
        // Returns the same shared instance for every null, so callers can recognise the result by
        // its UNKNOWN_ID.
        return accountProfile == null ? unknown : accountProfile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountProfile that = (AccountProfile) o;

        // Only the id is compared, so two profiles with different names or emails but the same id
        // are equal. The id must be non-null here. hashCode uses the same field, so the two
        // methods stay consistent.
        return id.equals(that.id);
    }

    public String getContactNativeId() {
        return contactNativeId;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNativeId() {
        return nativeId;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Date getUpdated() {
        return updated;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean isHasFilemanWithChats() {
        return hasFilemanWithChats;
    }

    public boolean isHasOfficeWithChats() {
        return hasOfficeWithChats;
    }

    public boolean isSameSubscription() {
        return sameSubscription;
    }

    public void setContactNativeId(String contactNativeId) {
        this.contactNativeId = contactNativeId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHasFilemanWithChats(boolean hasFilemanWithChats) {
        this.hasFilemanWithChats = hasFilemanWithChats;
    }

    public void setHasOfficeWithChats(boolean hasOfficeWithChats) {
        this.hasOfficeWithChats = hasOfficeWithChats;
    }

    /**
     * Unlike the other setters, this one returns this, so calls can be chained.
     */
    public AccountProfile setId(String id) {
        this.id = id;
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setSameSubscription(boolean sameSubscription) {
        this.sameSubscription = sameSubscription;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    @Override
    public String toString() {
        // Shows whether id and contactNativeId are set rather than showing their values.
        return "AccountProfile{" +
                "isResolved='" + (id != null) + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", name='" + name + '\'' +
                ", isNative='" + (contactNativeId != null) + '\'' +
                '}';
    }

    /**
     * Builds the email and name by appending fixed suffixes to the id, so id "a" gives the name
     * "aName". The phone and both native ids are fixed text.
     */
    public AccountProfile(String accountId) {
        this.id = accountId;
        this.email = accountId + "@email.com";
        this.phone = "+359----------";
        this.name = accountId + "Name";
        this.sameSubscription = false;

        contactNativeId = "2";
        nativeId = "2";
    }

}
