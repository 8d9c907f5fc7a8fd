/*
 * Runner.start reads every key of the source and puts each one into a single editor of the target.
 * It commits once at the end, so the copy is written in one batch, and the source is only read,
 * never changed.
 */
package login;

/**
 * Moves data between stores, such as the data kept before sign-in into a new account's store.
 */
public final class AccountSync {
	private AccountSync() {
	}

	public static final class Runner {
		private Runner() {
		}

		/** Copies every entry of from into to, keeping each entry's time; to uploads on commit. */
		public static void start(SyncedStore.Base from, SyncedStore.Base to) {
			SyncedStore.Editor editor = to.edit();
			for (String key : from.keys()) {
				SyncedStore.Entry entry = from.get(key);
				editor.put(key, entry.getValue(), entry.getUpdated().getTime());
			}
			editor.commit();
		}
	}
}
