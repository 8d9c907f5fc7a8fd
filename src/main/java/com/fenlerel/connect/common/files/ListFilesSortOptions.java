/*
 * Carries the parameters of a sorted file listing: the file key, a sort operation id, page size,
 * ordering field, direction, and a switch to list directories only. Everything is stored and
 * returned unchanged.
 */
package com.fenlerel.connect.common.files;

import java.util.UUID;

public class ListFilesSortOptions {

    private String fileKey;
    private String sortOpId;
    private int size;
    private SortingOrder order;
    private boolean asc;
    private boolean dirsOnly;

    public ListFilesSortOptions() {

    }

    /**
     * Each argument maps onto its field with no validation, so size may be zero or negative and
     * order may be null.
     */
    public ListFilesSortOptions(String fileKey, String sortOpId, int size, SortingOrder order, boolean asc, boolean dirsOnly) {
        this.fileKey = fileKey;
        this.sortOpId = sortOpId;
        this.size = size;
        this.order = order;
        this.asc = asc;
        this.dirsOnly = dirsOnly;
    }

    /**
     * Ignores v and fills fixed values. sortOpId is a fresh random UUID, so two objects built this
     * way almost certainly carry different ids.
     */
    public ListFilesSortOptions(String v) {
        this.fileKey = "fileKey";
        sortOpId = UUID.randomUUID().toString();
        order = SortingOrder.fileName;
        size = 100;
        asc = true;
        dirsOnly = false;
    }

    public boolean isAsc() {
        return asc;
    }

    public boolean isDirsOnly() {
        return dirsOnly;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }

    public void setDirsOnly(boolean dirsOnly) {
        this.dirsOnly = dirsOnly;
    }


    public String getFileKey() {
        return fileKey;
    }

    public SortingOrder getOrder() {
        return order;
    }

    public int getSize() {
        return size;
    }

    public String getSortOpId() {
        return sortOpId;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    /**
     * Writes sortOpId, the field read by getSortOpId; no other setter changes it.
     */
    public void setMemcacheId(String sortOpId) {
        this.sortOpId = sortOpId;
    }

    public void setOrder(SortingOrder order) {
        this.order = order;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
