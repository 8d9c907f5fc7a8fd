/*
 * Answers a backup offer with one Item per local path. Each Item carries a Type and, where set,
 * the matching server file and its parent. The NonNull and Nullable annotations mark which fields
 * may be empty, but nothing in these classes checks them at run time.
 */
package com.fenlerel.connect.common.files;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class OfferBackupResponse {
	@NonNull
	private List<Item> items = new ArrayList<>();
	public OfferBackupResponse() {

    }

    /**
     * Stores the list as given, so passing null makes getItems return null.
     */
    public OfferBackupResponse(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public enum Type {
		SAMEHASH, NOTFOUND, DIFFHASH
	}

	public static class Item {
		@NonNull
		private Type type;

		@Nullable
		private FileId fileId;
		@Nullable
		private FileId parentId;

		@NonNull
		private String localPath;
        @Nullable
		private String hash;

        /**
         * Leaves every field null, including type and localPath; callers set them through the
         * setters.
         */
        public Item() {
        }

        public Item(Type type, FileId fileId, FileId parentId, String localPath, String hash) {
            this.type = type;
            this.fileId = fileId;
            this.parentId = parentId;
            this.localPath = localPath;
            this.hash = hash;
        }

        public FileId getFileId() {
            return fileId;
        }

        public String getHash() {
            return hash;
        }

        public String getLocalPath() {
            return localPath;
        }

        public FileId getParentId() {
            return parentId;
        }

        public Type getType() {
            return type;
        }

        public void setFileId(FileId fileId) {
            this.fileId = fileId;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public void setParentId(FileId parentId) {
            this.parentId = parentId;
        }

        public void setType(Type type) {
            this.type = type;
        }
    }
}
