/*
 * Serializable record of one pushed file-system change: the action, the affected entry, its source
 * and destination parent folders, whether it is a file, free-form metadata, and when the record
 * was made. The full constructor stamps the date itself. The no-argument constructor and the
 * setters leave every field to the caller, so date stays null unless it is set.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.files.FileId;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class FilePushInfo implements Serializable {

    /**
     * Pins the serialized form; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -1456741499844781725L;

    private FilePushAction action;
    private Date date;
    private FileId dstParent;
    private FileId entry;
    private Map<String, String> metadata;
    private FileId srcParent;
    /**
     * Its getter is isFile and its setter is setFile, so bean tooling sees the property as "file".
     */
    private boolean isFile;

    public FilePushInfo() {
    }

    public FilePushAction getAction() {
        return action;
    }

    public Date getDate() {
        return date;
    }

    public FileId getDstParent() {
        return dstParent;
    }

    public FileId getEntry() {
        return entry;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public FileId getSrcParent() {
        return srcParent;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setAction(FilePushAction action) {
        this.action = action;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDstParent(FileId dstParent) {
        this.dstParent = dstParent;
    }

    public void setEntry(FileId entry) {
        this.entry = entry;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setSrcParent(FileId srcParent) {
        this.srcParent = srcParent;
    }

    public FilePushInfo(FilePushAction action, FileId entry, FileId srcParent, FileId dstParent, boolean isFile,
                        Map<String, String> metadata) {
        this.action = action;
        this.entry = entry;
        this.srcParent = srcParent;
        this.dstParent = dstParent;
        this.isFile = isFile;
        // The date comes from the clock at construction rather than from a parameter, so it marks
        // when this record was built.
        this.date = new Date();
        this.metadata = metadata;
    }
}
