/*
 * Lists local files offered for backup, each as a local path with its hash. It also provides a
 * static helper that trims a path down to its parent directory.
 */
package com.fenlerel.connect.common.files;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfferBackupRequest {
	@NonNull
	private List<Item> items = new ArrayList<>();


	/**
	 * Arrays.asList returns a fixed-size list backed by the argument array, so add or remove
	 * through getItems throws UnsupportedOperationException until setItems replaces the list.
	 * Calling with no arguments gives an empty list.
	 */
	public OfferBackupRequest(Item...items) {
		this.items = Arrays.asList(items);
	}
    public OfferBackupRequest() {
    }

    /**
     * Returns null when path has no slash and keeps a path that already ends in a slash. Otherwise
     * it cuts just after the last slash: "a/b/c.txt" gives "a/b/" and "/c.txt" gives "/". A null
     * path throws NullPointerException.
     */
    public static String loadLocalParentPath(String path) {
		String root = "/";
		if(!path.contains("/"))
			return null;
		if(!path.endsWith("/"))
			path = path.substring(0, path.lastIndexOf("/") + 1);
		return !path.isEmpty() ? path : root;
	}

    public List<Item> getItems() {
        return items;
    }

	public void setItems(List<Item> items) {
		this.items = items;
	}


	public static class Item {
        @NonNull
		private String localPath;
        @NonNull
		private String hash;

        public Item() {
        }

        public Item(String localPath, String hash) {
            this.localPath = localPath;
            this.hash = hash;
        }

        public String getHash() {
            return hash;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }
    }
}
