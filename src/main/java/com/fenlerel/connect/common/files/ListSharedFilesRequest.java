/*
 * Bundles the parameters for listing shared files: a file filter, sort order, whether to return
 * directories, files or both, where directories sit, and paging options. Jackson uses the JSON
 * name fileFilter for filter and options for listOptions; the other fields keep their own names.
 */
package com.fenlerel.connect.common.files;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ListSharedFilesRequest {

    @JsonProperty("fileFilter")
    private FileFilter filter;
    private SearchRequest.SortOrder sortOrder;
    /**
     * Both enum fields start with these values in every constructor; only the full constructor and
     * the setters replace them.
     */
    private SearchRequest.DirsOrFiles dirsOrFiles = SearchRequest.DirsOrFiles.both;
    private SearchRequest.DirPosition dirPosition = SearchRequest.DirPosition.any;

    @JsonProperty("options")
    private ListOptions listOptions;

    public ListSharedFilesRequest() {

    }

    /**
     * Each single-argument constructor sets just one field. The rest stay null or at the initial
     * enum values.
     */
    public ListSharedFilesRequest(SearchRequest.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public ListSharedFilesRequest(ListOptions listOptions){
        this.listOptions = listOptions;
    }

    public ListSharedFilesRequest(SearchRequest.DirsOrFiles dirsOrFiles){
        this.dirsOrFiles = dirsOrFiles;
    }


    public ListSharedFilesRequest(FileFilter filter){
        this.filter = filter;
    }

    /**
     * Overwrites dirsOrFiles, even with null, which drops the "both" starting value. dirPosition
     * is not a parameter here and stays "any".
     */
    public ListSharedFilesRequest(FileFilter filter, SearchRequest.SortOrder sortOrder, SearchRequest.DirsOrFiles dirsOrFiles, ListOptions listOptions) {
        this.filter = filter;
        this.sortOrder = sortOrder;
        this.dirsOrFiles = dirsOrFiles;
        this.listOptions = listOptions;
    }

    public SearchRequest.DirPosition getDirPosition() {
        return dirPosition;
    }

    public SearchRequest.DirsOrFiles getDirsOrFiles() {
        return dirsOrFiles;
    }

    public FileFilter getFilter() {
        return filter;
    }

    public ListOptions getListOptions() {
        return listOptions;
    }

    public SearchRequest.SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setDirPosition(SearchRequest.DirPosition dirPosition) {
        this.dirPosition = dirPosition;
    }

    public void setDirsOrFiles(SearchRequest.DirsOrFiles dirsOrFiles) {
        this.dirsOrFiles = dirsOrFiles;
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    public void setListOptions(ListOptions listOptions) {
        this.listOptions = listOptions;
    }

    public void setSortOrder(SearchRequest.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

}
