package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.Example;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Universal file identifier for the client. Serialisable to be send in a bus.
 * Client should store the id object itself.
 * 
 * The bean is used as input and result in service calls.
 * 
 * In the service implementations it has the same kind of problem as
 * AccountProfile - the id/account, key as global unique.
 */
@Example("")
public class FileId implements Serializable {

	/**
	 * The key is BACKUPS and both parent and name are null.
	 */
	public static FileId allDeviceBackupsRoot(String toAccount) {
		return new FileId(toAccount, BACKUPS, null, null);
	}

	public static FileId bin(String account) {
		return new FileId(account, RECYCLED, null, null);
	}

	public static FileId root(String account) {
		return new FileId(account, null, null, null);
	}

	/**
	 * Only hack for the side effects of the bin. Also keep in mind that the
	 * localPath key is already used for other means in AbstactDhkUtil#toPath
	 * Generally the algorithm in FS must be improved to be consistent with the
	 * algorithm in DB
	 */
	public static final String LOCALPATH = "localPath";
	public static final String LAST_BACKUP_TS = "LAST_BACKUP_TS";
	public static final String RECYCLED = "RECYCLED";
	/**
	 * Reserved key that marks the backups root.
	 */
	public static final String BACKUPS = "BA__CK__UPS";
	private static final long serialVersionUID = -8001116882327303951L;

	private String account;
	private String key;
	private FileId parent;
	private String name;

	public FileId() {
		// for deserialization
	}

	/**
	 * Temp solution for root if the client stops storing the key till finding
	 * better methods for root in every account
	 */
	public FileId(String account, String key) {
		this.account = account;
		this.key = key;
	}

	public FileId(String account, String key, FileId parent, String name) {
		this(account, key);
		this.parent = parent;
		this.name = name;
	}

	// test id with a random key and no parent
	public FileId(String user) {
		// Every call produces a different key, so two such ids are never equal.
		account = user + "@test.com";
		key = UUID.randomUUID().toString();
		parent = null;
		name = null;
	}

	/**
	 * For debugging purposes only. Don't use for serialization!
	 */
	public String buildVisiblePath() {
		// Recursive, so a parent chain that loops would overflow the stack. Names are joined
		// without separators, so directory names need a trailing slash.
		if (getParent() == null) {
			return name == null ? "root/" : name;
		} else {
			String thisName = name;
			return getParent().buildVisiblePath() + thisName;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FileId))
			return false;
		FileId o = (FileId) obj;
		// Identity is account plus key; parent and name are ignored. A null account is never equal
		// to anything, not even itself.
		return account != null && o.account != null
				&& account.equals(o.account)
				&& (key == null && o.key == null
						|| key != null && key.equals(o.key));
	}

	@Override
	public int hashCode() {
		return Objects.hash(account, key);
	}

	public String getAccount() {
		return account;
	}

	/**
	 * Ensure the same response for roots
	 */
	public String getKey() {
		// Turns "" into null so both root forms look the same to callers. equals still compares
		// the raw field, though, so "" and null keys count as different.
		return "".equals(key) ? null : key;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the parent
	 */
	public FileId getParent() {
		return parent;
	}

	public boolean isBin() {
		return key != null && RECYCLED.equals(key);
	}

	/**
	 * Maybe not the most convenient calculation here but ...
	 */
	public boolean isDir() {
		return isRoot() || name != null && name.endsWith("/");
	}

	public boolean isRoot() {
		// Only a parent-less id with a null or "" key counts as root, so the bin and backups ids
		// are not roots.
		return parent == null && (key == null || key.equals(""));
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	public void setParent(FileId parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return "FileId{account='" + account + "', key='" + key + "', parent="
				+ parent + ", name='" + name + "'}";
	}
}
