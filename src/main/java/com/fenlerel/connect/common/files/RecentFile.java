/*
 * Describes one entry in a recent-files listing: the file, its owner, a category, a timestamp and
 * whether the file was opened, modified or created. Extra string pairs travel in metadata.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RecentFile {

    /**
     * Names which action put the file into the recent list.
     */
    public enum Type {
        opened, modified, created
    }

    private FileResult result;

    private AccountProfile owner;

    private String category;

    private Date date;

    /**
     * Kept as a Date rather than a flag, and only set through its setter, so it stays null unless
     * a caller assigns it.
     */
    private Date favorite;

    private Type type;

    /**
     * Starts as an empty map for the no-argument constructor; the full constructor and setMetadata
     * replace it with the caller's map, which may be null.
     */
    private Map<String, String> metadata = new HashMap<>();

    public RecentFile() {}

    public RecentFile(FileResult result, AccountProfile owner, String category,
            Date date, Type type, Map<String, String> metadata) {
        this.result = result;
        this.owner = owner;
        this.category = category;
        this.date = date;
        this.type = type;
        this.metadata = metadata;
    }

    public String getCategory() {
        return category;
    }

    public Date getDate() {
        return date;
    }

    public Date getFavorite() {
        return favorite;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public AccountProfile getOwner() {
        return owner;
    }

    public FileResult getResult() {
        return result;
    }

    public Type getType() {
        return type;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFavorite(Date favorite) {
        this.favorite = favorite;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setOwner(AccountProfile owner) {
        this.owner = owner;
    }

    public void setResult(FileResult result) {
        this.result = result;
    }

    public void setType(Type type) {
        this.type = type;
    }

}
