/*
 * Collects everything needed to start an upload stream, for either a file placed under a parent or
 * a thumbnail attached to an existing file's revision. The static factories set the fields each
 * case needs and leave the rest at their defaults; the type field records which case was built.
 * Three metadata maps start empty and are replaced wholesale by their setters.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.api.Files;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StreamCreateRequest {

    private String name;
    private FileId parent;
    private FileId id;
    /**
     * Boxed, so null is distinct from an explicit false.
     */
    private Boolean revsGen;
    /**
     * Boxed, so null means the size is not known up front.
     */
    private Long fileSize;
    private Date forceModified;
    private String description;
    private String contentType;
    private String revision;
    private DataType type;
    private Files.DeduplicateStrategy strategy;
    /**
     * Defaults to false and no factory changes it.
     */
    private boolean resetSharing = false;
    private Map<String, String> fileMetadata = new HashMap<>();
    private Map<String, String> revisionMetadata = new HashMap<>();
    private Map<String, String> recentMetadata = new HashMap<>();
    /**
     * Primitive, so it already reads false unless set.
     */
    private boolean allowIdxRename;
    private String publicShareAccess;

    public StreamCreateRequest() {
    }

    /**
     * Leaves every field at its default, the same as the no-argument constructor.
     */
    public StreamCreateRequest(String label) {
    }

    /**
     * Delegates with a null publicShareAccess, which in turn delegates with a null forceModified,
     * so all three overloads end in the six-argument form.
     */
    public static StreamCreateRequest forFile(FileId parent, String name,
            String contentType, String descrpt) {
        return forFile(parent, name, contentType, descrpt, null);
    }

    public static StreamCreateRequest forFile(FileId parent,
            String name, String contentType, String descrpt,
                                              String publicShareAccess) {
        return forFile(parent, name, contentType, descrpt, publicShareAccess, null);
    }

    public static StreamCreateRequest forFile(FileId parent,
                                              String name, String contentType, String descrpt,
                                              String publicShareAccess, Date forceModified) {
        StreamCreateRequest request = new StreamCreateRequest();
        request.setType(DataType.file);
        request.setParent(parent);
        request.setName(name);
        request.setContentType(contentType);
        request.setDescription(descrpt);
        request.setPublicShareAccess(publicShareAccess);
        request.setForceModified(forceModified);
        return request;
    }

    /**
     * Targets an existing file by id and revision instead of parent and name, which stay null.
     */
    public static StreamCreateRequest forThumb(FileId id, String revision,
            String contentType) {
        StreamCreateRequest request = new StreamCreateRequest();
        request.setType(DataType.thumb);
        request.setId(id);
        request.setRevision(revision);
        request.setContentType(contentType);
        return request;
    }

    /**
     * Fixes the content type to text/plain and sets allowIdxRename to false; description,
     * publicShareAccess and forceModified stay null.
     */
    public static StreamCreateRequest forTxtFile(FileId parent,
            String name, Files.DeduplicateStrategy strategy) {
        StreamCreateRequest request = new StreamCreateRequest();
        request.setParent(parent);
        request.setName(name);
        request.setContentType("text/plain");
        request.setAllowIdxRename(false);
        request.setStrategy(strategy);
        request.setType(DataType.file);
        return request;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getFileMetadata() {
        return fileMetadata;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Date getForceModified() {
        return forceModified;
    }

    public FileId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FileId getParent() {
        return parent;
    }

    public String getPublicShareAccess() {
        return publicShareAccess;
    }

    public Map<String, String> getRecentMetadata() {
        return recentMetadata;
    }

    public String getRevision() {
        return revision;
    }

    public Map<String, String> getRevisionMetadata() {
        return revisionMetadata;
    }

    public Boolean getRevsGen() {
        return revsGen;
    }

    public Files.DeduplicateStrategy getStrategy() {
        return strategy;
    }

    public DataType getType() {
        return type;
    }

    public boolean isAllowIdxRename() {
        return allowIdxRename;
    }

    public boolean isResetSharing() {
        return resetSharing;
    }

    public void setAllowIdxRename(boolean allowIdxRename) {
        this.allowIdxRename = allowIdxRename;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileMetadata(Map<String, String> metadata) {
        this.fileMetadata = metadata;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setForceModified(Date forceModified) {
        this.forceModified = forceModified;
    }

    public void setId(FileId id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(FileId parent) {
        this.parent = parent;
    }

    public void setPublicShareAccess(String publicShareAccess) {
        this.publicShareAccess = publicShareAccess;
    }

    public void setRecentMetadata(Map<String, String> recentMetadata) {
        this.recentMetadata = recentMetadata;
    }

    public void setResetSharing(boolean resetSharing) {
        this.resetSharing = resetSharing;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setRevisionMetadata(Map<String, String> metadata) {
        this.revisionMetadata = metadata;
    }

    public void setRevsGen(Boolean revsGen) {
        this.revsGen = revsGen;
    }

    public void setStrategy(Files.DeduplicateStrategy strategy) {
        this.strategy = strategy;
    }

    public void setType(DataType type) {
        this.type = type;
    }

}
