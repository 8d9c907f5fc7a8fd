/*
 * Extends FileInfo with the metadata a file listing returns: description, revision data, sharing
 * state, deletion and share dates, users, and two string maps. The nested ShareInfo carries the
 * sharing flags and a public link. The static root factory builds the entry for an account's top
 * directory. The collection fields start empty, so a newly built object returns a non-null value
 * from getUsers, getFileMetadata and getRevisionMetadata until a setter replaces one with null.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.Example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Example("")
public class FileResult extends FileInfo {
    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String KEY_NAME = "name";
    private static final long serialVersionUID = -4767974343602022414L;

    private String description;
    private String headRevision;
    private int numRevisions;
    private FileId originalParent;
    private ShareInfo shareInfo;
    private boolean hasThumbnail;
    private Date deleted;
    /**
     * getUsers returns this same list, not a copy, so a caller that adds to it changes this
     * object.
     */
    private List<User> users = new ArrayList<>();
    /**
     * Like users, both maps are handed out by reference from their getters.
     */
    private Map<String, String> fileMetadata = new HashMap<>();
    private Map<String, String> revisionMetadata = new HashMap<>();
    private Date dateShared;

    public FileResult() {}

    /**
     * Passes v to the FileInfo constructor; the fields declared here keep their defaults.
     */
    public FileResult(String v){
        super(v);
    }

    /**
     * Implements Serializable because Java serialization needs it on the shareInfo field's type
     * whenever a FileResult is serialized. isShared and isShareInherited are independent flags,
     * and their setters drop the "is" prefix.
     */
    public static class ShareInfo implements Serializable{
        private static final long serialVersionUID = -339057664010645731L;
        private boolean isShared;
        private boolean isShareInherited;
        private String publicShareLink;

        public ShareInfo(){
        }

        public ShareInfo(boolean isShared, boolean isShareInherited, String publicShareLink) {
            this.isShared = isShared;
            this.isShareInherited = isShareInherited;
            this.publicShareLink = publicShareLink;
        }

        public String getPublicShareLink() {
            return publicShareLink;
        }

        public boolean isShareInherited() {
            return isShareInherited;
        }

        public boolean isShared() {
            return isShared;
        }

        public void setPublicShareLink(String publicShareLink) {
            this.publicShareLink = publicShareLink;
        }

        public void setShareInherited(boolean shareInherited) {
            isShareInherited = shareInherited;
        }

        public void setShared(boolean shared) {
            isShared = shared;
        }

        @Override
        public String toString() {
            return "ShareInfo{" +
                    "isShared=" + isShared +
                    ", isShareInherited=" + isShareInherited +
                    ", publicShareLink='" + publicShareLink + '\'' +
                    '}';
        }
    }


    /**
     * Builds the top-level directory for account: a directory entry with an empty key and "write"
     * as both its own and its parent access. All other fields keep their defaults, so shareInfo,
     * deleted and description are null.
     */
    public static FileResult root(String account) {
        FileResult f = new FileResult();
        f.setAccount(account);
        f.setDir(true);
        f.setKey("");
        f.setAccessOwn("write");
        f.setAccessParent("write");
        return f;
    }

    public Date getDateShared() {
        return dateShared;
    }

    public Date getDeleted() {
        return deleted;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getFileMetadata() {
        return fileMetadata;
    }

    public String getHeadRevision() {
        return headRevision;
    }

    public int getNumRevisions() {
        return numRevisions;
    }

    public FileId getOriginalParent() {
        return originalParent;
    }

    public Map<String, String> getRevisionMetadata() {
        return revisionMetadata;
    }

    public ShareInfo getShareInfo() {
        return shareInfo;
    }

    public List<User> getUsers() {
        return users;
    }

    public boolean isHasThumbnail() {
        return hasThumbnail;
    }

    public void setDateShared(Date dateShared) {
        this.dateShared = dateShared;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Replaces the map outright; passing null makes getFileMetadata return null.
     */
    public void setFileMetadata(Map<String, String> fileMetadata) {
        this.fileMetadata = fileMetadata;
    }

    public void setHasThumbnail(boolean hasThumbnail) {
        this.hasThumbnail = hasThumbnail;
    }

    public void setHeadRevision(String headRevision) {
        this.headRevision = headRevision;
    }

    public void setNumRevisions(int numRevisions) {
        this.numRevisions = numRevisions;
    }

    public void setOriginalParent(FileId originalParent) {
        this.originalParent = originalParent;
    }

    public void setRevisionMetadata(Map<String, String> revisionMetadata) {
        this.revisionMetadata = revisionMetadata;
    }

    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

}
