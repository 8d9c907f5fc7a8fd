/*
 * Each entry is stored as two preferences: the value under "v:" plus the key, and the update time
 * in milliseconds under "t:" plus the key. The time key alone decides whether an entry exists, so
 * keys() and get() look only at "t:" keys. Writes go through an Editor that holds puts and
 * removals together until commit.
 */
package login;

import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import prefs.PrefsHelper;

/**
 * Key/value stores whose entries carry the time they were last updated, kept in preferences under
 * the store's name (an account id for the synced account data).
 */
public final class SyncedStore {
	private static final String TIME = "t:";
	private static final String VALUE = "v:";

	private SyncedStore() {
	}

	public interface Entry {
		String getValue();

		Date getUpdated();
	}

	public interface Editor {
		Editor put(String key, String value, long timestamp);

		Editor remove(String key);

		void commit();
	}

	public static class Base {
		private final SharedPreferences prefs;

		public Base(String name) {
			prefs = PrefsHelper.getPrefs("synced_store_" + name);
		}

		public Set<String> keys() {
			Set<String> keys = new HashSet<>();
			for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
				if (e.getKey().startsWith(TIME)) {
					keys.add(e.getKey().substring(TIME.length()));
				}
			}
			return keys;
		}

		/** The entry of a key, or null when the store holds none. */
		public StoredEntry get(String key) {
			// Existence is tested on the time key only, so a key that has a time but no value
			// gives an entry whose value is null.
			if (!prefs.contains(TIME + key)) {
				return null;
			}
			return new StoredEntry(prefs.getString(VALUE + key, null), prefs.getLong(TIME + key, 0));
		}

		public Editor edit() {
			return new BaseEditor();
		}

		public static class StoredEntry implements Entry {
			private final String value;
			private final long updated;

			StoredEntry(String value, long updated) {
				this.value = value;
				this.updated = updated;
			}

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public Date getUpdated() {
				return new Date(updated);
			}
		}

		public class BaseEditor implements Editor {
			/**
			 * The preferences editor is created along with the BaseEditor, so every put and remove
			 * before commit waits in it. Nothing is stored until commit, which writes
			 * synchronously.
			 */
			private final SharedPreferences.Editor editor = prefs.edit();

			@Override
			public Editor put(String key, String value, long timestamp) {
				editor.putString(VALUE + key, value).putLong(TIME + key, timestamp);
				return this;
			}

			@Override
			public Editor remove(String key) {
				editor.remove(VALUE + key).remove(TIME + key);
				return this;
			}

			@Override
			public void commit() {
				editor.commit();
			}
		}
	}
}
