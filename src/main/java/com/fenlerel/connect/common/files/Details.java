/*
 * Extends FileResult with a metadata map, the owner's profile and a permissions table. Each row of
 * that table names an account, a group, whether the entry is inherited and an access string. The
 * metadata map and permissions list start empty, so their getters return non-null collections
 * unless a setter passes null.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Details extends FileResult {
	/**
	 * One row of the permissions table. The four-argument constructor fills every field; the
	 * no-argument one leaves them null or false.
	 */
	public static class PermissionsTableItem implements Serializable {

		private static final long serialVersionUID = -3571506457933357215L;

		private AccountProfile account;
		private GroupProfile group;
		private boolean inherited;
		private String shareAccess;

		public AccountProfile getAccount() {
			return account;
		}

		public GroupProfile getGroup() {
			return group;
		}

		/**
		 * Propagating only from parent - we don't support inheritance for this
		 * version
		 */
		public boolean isInherited() {
			return inherited;
		}

		public void setAccount(AccountProfile user) {
			this.account = user;
		}

		public void setGroup(GroupProfile group) {
			this.group = group;
		}

		public void setInherited(boolean inherited) {
			this.inherited = inherited;
		}

		public String getShareAccess() {
			return shareAccess;
		}

		public void setShareAccess(String shareAccess) {
			this.shareAccess = shareAccess;
		}

		@Override
		public String toString() {
			return "PermissionsTableItem{" +
					"account=" + account +
					", group=" + group +
					", inherited=" + inherited +
					", shareAccess='" + shareAccess + '\'' +
					'}';
		}

		public PermissionsTableItem() {

		}

		public PermissionsTableItem(AccountProfile account, GroupProfile group, boolean inherited, String shareAccess) {
			this.account = account;
			this.group = group;
			this.inherited = inherited;
			this.shareAccess = shareAccess;
		}
	}

	private static final long serialVersionUID = 1184093946028439592L;

	private Map<String, String> metadata = new HashMap<>();
	private AccountProfile ownerProfile;
	private List<PermissionsTableItem> permissions = new ArrayList<>();

	public Details() {
	}

	/**
	 * Passes name to the FileResult constructor and adds two fixed entries to metadata; the
	 * no-argument constructor leaves metadata empty.
	 */
	public Details(String name) {
		super(name);
		metadata.put("a", "b");
		metadata.put("c", "d");
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public AccountProfile getOwnerProfile() {
		return ownerProfile;
	}

	public List<PermissionsTableItem> getPermissions() {
		return permissions;
	}

	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}

	public void setOwnerProfile(AccountProfile ownerProfile) {
		this.ownerProfile = ownerProfile;
	}

	public void setPermissions(List<PermissionsTableItem> permissions) {
		this.permissions = permissions;
	}

	@Override
	public String toString() {
		// Shows only metadata and permissions, not ownerProfile or any FileResult field.
		return "Details{" +
				"metadata=" + metadata +
				", permissions=" + permissions +
				'}';
	}
}
