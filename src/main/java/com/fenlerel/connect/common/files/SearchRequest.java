/*
 * Describes a file listing or search: a root, a filter, recursive or flat walking, a sort order,
 * list options and how directories and files are mixed and placed. Callers can leave parts unset
 * and call norm, which fills every missing choice except root and filter. Jackson maps filter to
 * the JSON name fileFilter and options to listOptions.
 */
package com.fenlerel.connect.common.files;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

@Description("")
@Example("")
public class SearchRequest {

    public enum Direction {
        asc, desc;

        /**
         * true gives asc, false gives desc.
         */
        public static Direction from(boolean asc) {
            return asc ? Direction.asc : Direction.desc;
        }
    }

    public enum DirPosition {
        dirsOnTop, dirsOnBottom, any
    }

    public enum DirsOrFiles {
        dirsOnly, filesOnly, both
    }

    public enum Sort {
        id,
        level,
        name,
        extension,
        shared,
        created,
        modified,
        deleted,
        contentType,
        size,
        favorite
    }

    public static class SortOrder {

        private Sort sort;

        private Direction direction;

        public SortOrder() {}

        public SortOrder(Sort sort, Direction direction) {
            this.sort = sort;
            this.direction = direction;
        }

        /**
         * Mutates and returns the passed object, or a new one when null is passed; missing sort
         * becomes id and missing direction becomes asc, so SortOrder(null, desc) normalizes to id
         * desc.
         */
        public static SortOrder norm(SortOrder sortOrder) {
            if (sortOrder == null) {
                sortOrder = new SortOrder();
            }

            sortOrder.setSort(sortOrder.getSort() == null ? Sort.id : sortOrder.getSort());
            sortOrder.setDirection(sortOrder.getDirection() == null ? Direction.asc : sortOrder.getDirection());

            return sortOrder;
        }

        public Direction getDirection() {
            return direction;
        }

        public Sort getSort() {
            return sort;
        }

        public void setDirection(Direction direction) {
            this.direction = direction;
        }

        public void setSort(Sort sort) {
            this.sort = sort;
        }

    }

    public enum Type {
        recursive, flat
    }

    private FileId root;

    @JsonProperty("fileFilter")
    private FileFilter filter;

    /**
     * Normalized to flat when not set
     */
    private Type type;

    private SortOrder sortOrder;

    @JsonProperty("listOptions")
    private ListOptions options;

    /**
     * These defaults cover the no-argument constructor, but the full constructor and setters can
     * still store null, which is why norm checks them again.
     */
    private DirPosition dirPosition = DirPosition.any;

    private DirsOrFiles dirsOrFiles = DirsOrFiles.both;

    public SearchRequest() {}

    public SearchRequest(FileId root, FileFilter filter, Type type, SortOrder sortOrder, ListOptions options, DirPosition dirPosition, DirsOrFiles dirsOrFiles) {
        this.root = root;
        this.filter = filter;
        this.type = type;
        this.sortOrder = sortOrder;
        this.options = options;
        this.dirPosition = dirPosition;
        this.dirsOrFiles = dirsOrFiles;
    }

    /**
     * Fills defaults in place: sort order via SortOrder.norm, type flat, options via
     * ListOptions.normalize with 10 as its second argument, dirPosition any and dirsOrFiles both.
     * A null request becomes a new one built from those defaults.
     */
    public static SearchRequest norm(SearchRequest request) {
        if (request == null) {
            request = new SearchRequest();
        }

        request.setSortOrder(SortOrder.norm(request.getSortOrder()));
        request.setType(request.getType() == null ? SearchRequest.Type.flat : request.getType());
        request.setOptions(ListOptions.normalize(request.getOptions(), 10));
        request.setDirPosition(request.getDirPosition() == null ? DirPosition.any : request.getDirPosition());
        request.setDirsOrFiles(request.getDirsOrFiles() == null ? DirsOrFiles.both : request.getDirsOrFiles());

        return request;
    }

    public DirPosition getDirPosition() {
        return dirPosition;
    }

    public DirsOrFiles getDirsOrFiles() {
        return dirsOrFiles;
    }

    public FileFilter getFilter() {
        return filter;
    }

    public ListOptions getOptions() {
        return options;
    }

    public FileId getRoot() {
        return root;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public Type getType() {
        return type;
    }

    public void setDirPosition(DirPosition dirPosition) {
        this.dirPosition = dirPosition;
    }

    public void setDirsOrFiles(DirsOrFiles dirsOrFiles) {
        this.dirsOrFiles = dirsOrFiles;
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    public void setOptions(ListOptions options) {
        this.options = options;
    }

    public void setRoot(FileId root) {
        this.root = root;
    }

    /**
     * Builds a SortOrder without normalizing it, so null parts remain until norm runs.
     */
    public void setSortOrder(Sort sort, Direction direction) {
        setSortOrder(new SortOrder(sort, direction));
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

}
