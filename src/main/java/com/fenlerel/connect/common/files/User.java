/*
 * Records one account's share access on a file and whether that access is inherited. Access is a
 * plain string, usually one of the ACCESS constants.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.Example;

import java.io.Serializable;

@Example("user")
public class User implements Serializable {

    /**
     * Expected values for shareAccess; the field is a plain String, so nothing forces it to one of
     * these three.
     */
    public static final String ACCESS_NONE = "none";

    public static final String ACCESS_READ = "read";

    public static final String ACCESS_WRITE = "write";

    /**
     * Kept fixed so serialized instances stay readable by Java serialization after the class
     * changes.
     */
    private static final long serialVersionUID = -6194899367705920803L;

    private String account;

    private String shareAccess;

    private boolean isInherited;

    public User() {}

    public User(String account, String shareAccess,
            boolean isInherited) {
        this.account = account;
        this.shareAccess = shareAccess;
        this.isInherited = isInherited;
    }

    /**
     * Fills a fixed account, read access and not inherited; the label argument does not feed any
     * field.
     */
    public User(String label) {
        this.account = "user@test.com";
        this.shareAccess = ACCESS_READ;
        this.isInherited = false;
    }

    public String getAccount() {
        return account;
    }

    public String getShareAccess() {
        return shareAccess;
    }

    public boolean isInherited() {
        return isInherited;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setInherited(boolean isInherited) {
        this.isInherited = isInherited;
    }

    public void setShareAccess(String shareAccess) {
        this.shareAccess = shareAccess;
    }

    /**
     * Prints under the prefix Member rather than User.
     */
    public String toString() {
        return "Member{"
                + "account='"
                + account
                + '\''
                + ", shareAccess='"
                + shareAccess
                + '\''
                + ", isInherited="
                + isInherited
                + '}';
    }

}
