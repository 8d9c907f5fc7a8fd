/*
 * One group search hit that is either a file or a member, with the date it was added and the
 * account that added it. The two content constructors differ only in whether they set file or
 * member; the other stays null. Callers can tell the kinds apart by which getter returns non-null.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.files.FileInfo;

import java.util.Date;

public class GroupFileOrMember {

    private AccountProfile addedBy;

    private Date date;

    private FileInfo file;

    private AccountProfile member;

    public GroupFileOrMember() {
    }

    /**
     * Sample file hit dated now, with file and addedBy both built from the same string; member
     * stays null.
     */
    public GroupFileOrMember(String testValue) {
        this.date = new Date();
        this.file = new FileInfo(testValue);
        this.addedBy = new AccountProfile(testValue);
    }

    public GroupFileOrMember(AccountProfile member, Date date, AccountProfile addedBy) {
        this.member = member;
        this.date = date;
        this.addedBy = addedBy;
    }

    public GroupFileOrMember(FileInfo file, Date date, AccountProfile addedBy) {
        this.file = file;
        this.date = date;
        this.addedBy = addedBy;
    }

    public AccountProfile getAddedBy() {
        return addedBy;
    }

    public Date getDate() {
        return date;
    }

    public FileInfo getFile() {
        return file;
    }

    public AccountProfile getMember() {
        return member;
    }

    public void setAddedBy(AccountProfile addedBy) {
        this.addedBy = addedBy;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFile(FileInfo file) {
        this.file = file;
    }

    public void setMember(AccountProfile member) {
        this.member = member;
    }

    /**
     * Prints both file and member, so the one that is not set shows as null.
     */
    @Override
    public String toString() {
        return "GroupFileOrMember{" +
            "date=" + date +
            ", file=" + file +
            ", member=" + member +
            ", addedBy=" + addedBy +
            '}';
    }
}
