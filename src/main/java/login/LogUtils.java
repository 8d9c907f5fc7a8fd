/*
 * Logger is a plain SyncedStore.Base, so its entries live in the preferences file named
 * "synced_store_" followed by the given name.
 */
package login;

/**
 * Stores that stay on this device.
 */
public final class LogUtils {
	private LogUtils() {
	}

	/** A local store under the given name, not synced with any account. */
	public static class Logger extends SyncedStore.Base {
		public Logger(String name) {
			super(name);
		}
	}
}
