/*
 * Describes one alias, an email or phone value, with flags for whether it can be edited and
 * whether mail sent to it bounced, plus a three-state verification status. The full constructor
 * sets all fields at once, and the setters change them one at a time.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;

public class Alias {
    public enum Verified {
        yes,
        no,
        noButCanLogin
    }

    @Description("Alias - phone or email")
    private String alias;

    /**
     * The type is a plain String, so nothing in this class restricts it to 'email' or 'phone'.
     */
    @Description("Alias type - can be 'email' or 'phone'")
    private String type;

    @Description("Can edit the alias or not")
    private boolean removable;

    /**
     * Neither setBounced nor the constructor checks the email-only rule in the description, so
     * callers must keep it themselves.
     */
    @Description("Can be 'true' only if the alias is email and the emails sent to this email are undelivered")
    private boolean bounced;

    @Description("Verification flag")
    private Verified status;

    public Alias() {
    }

    public String getAlias() {
        return alias;
    }

    public Verified getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public boolean isBounced() {
        return bounced;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setBounced(boolean bounced) {
        this.bounced = bounced;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public void setStatus(Verified status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints the status field under the label "verified".
        return "Alias{" +
                "alias='" + alias + '\'' +
                ", type='" + type + '\'' +
                ", removable=" + removable +
                ", bounced=" + bounced +
                ", verified=" + status +
                '}';
    }

    /**
     * The verified argument is stored in the status field.
     */
    public Alias(String alias, String type, boolean removable, boolean bounced, Verified verified) {
        this.alias = alias;
        this.type = type;
        this.removable = removable;
        this.bounced = bounced;
        this.status = verified;
    }
}
