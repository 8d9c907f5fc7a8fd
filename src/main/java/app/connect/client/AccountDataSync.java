/*
 * Keeps one account's local key-value store in step with a server copy, with each entry carrying a
 * value and an update time. syncData fetches the server entries through the subclass's
 * fetchRemoteAccounts, and mergeAccounts compares them key by key with the local entries. Newer
 * server values are written into the store and newer local values are uploaded through
 * uploadActions; keys whose value really changed are reported to the ConnectManager. After an
 * upload succeeds, the timestamp the server returns is written back onto the uploaded entries.
 * Edits made through edit() are queued as actions and uploaded on commit when sync is enabled.
 */
package app.connect.client;

import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fenlerel.android.BaseApplication;
import util.debug.DebugLog;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.connect.ConnectUser;
import com.fenlerel.connect.client.utils.Logger;
import com.fenlerel.connect.common.api.Storage;
import com.fenlerel.connect.common.beans.AccountData;

import api.result.ApiCall;
import api.result.ApiResult;
import api.result.ResultListener;

import app.account.AccountNotifier;


import login.SyncedStore;

import prefs.PrefsHelper;

import util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AccountDataSync extends SyncedStore.Base {

	/**
	 * May be null; sendActions and syncData return without doing anything when it is.
	 */
	private ConnectUser account;
	private ConnectManager connect;

	public AccountDataSync(ConnectManager connect) {
		// Takes the manager's user and account id as they are at construction; this instance keeps
		// that user afterwards.
		this(connect, connect.getUser(), connect.getAccountId());
	}

	public AccountDataSync(ConnectManager connect, ConnectUser user, String accountId) {
		super(accountId);

		this.connect = connect;
		this.account = user;
	}


	/**************************************************************************************************************************************************************/
	//				Local data extraction & sync
	/**************************************************************************************************************************************************************/

	private List<AccountData> getLocalAccounts() {
		// Builds a snapshot of the store as AccountData, one per stored key, carrying the entry's
		// value and update time.
		Set<String> localKeys = keys();
		List<AccountData> result = new ArrayList<>();

		for (String key : localKeys) {
			SyncedStore.Entry record = get(key);
			AccountData data = new AccountData(key, record.getValue(), record.getUpdated());
			result.add(data);
		}

		return result;
	}

	private void sendActions(final List<Storage.Action> actions) {

		// Without an account the actions are dropped, not kept for later.
		if (getAccount() == null) {
			return;
		}

		Logger.log("will send actions to server", actions);
		ApiCall<Long> batch = uploadActions(actions);
		batch.enqueue(new ResultListener<Long>() {
			@Override
			public void onResult(ApiResult<Long> result) {
				Logger.log("batch update result: ", result.isSuccess());
				// Only a successful result that carries a server timestamp leads to the
				// write-back; a failed or empty result leaves local timestamps as they were.
				if (result.isSuccess() && result.getValue() != null) {
					Logger.log("updateTimestamps", result.getValue());
					applyServerActions(actions, result.getValue());
				}
			}

			@Override
			public boolean isDone() {
				return true;
			}

		});
	}


	public void setLoading(boolean loading) {

	}

	protected abstract ApiCall<List<AccountData>> fetchRemoteAccounts();

	protected abstract ApiCall<Long> uploadActions(List<Storage.Action> actions);

	/**************************************************************************************************************************************************************/
	//				Merging and Syncing
	/**************************************************************************************************************************************************************/

	private Set<String> mergeAccounts(List<AccountData> remote) {

		// Compares the union of server and local keys and decides per key which side is stale;
		// returns the keys whose local value changed.
		List<AccountData> local = getLocalAccounts();

		Map<String, AccountData> remoteItems = AccountData.convertToMap(remote);
		Map<String, AccountData> localItems = AccountData.convertToMap(local);

		Logger.log("items found on server:", remoteItems.keySet());
		Logger.log("items found on client:", localItems.keySet());

		Set<String> allKeys = new HashSet<>();
		allKeys.addAll(remoteItems.keySet());
		allKeys.addAll(localItems.keySet());

		PendingChanges pendingChanges = new PendingChanges(false);
		List<Storage.Action> actions = new ArrayList<>();
		Set<String> changedKeys = new HashSet<>();

		for (String key : allKeys) {
			AccountData remoteData = remoteItems.get(key);
			AccountData localData = localItems.get(key);

			String remoteValue = remoteData == null ? null : remoteData.getValue();
			String localValue = localData == null ? null : localData.getValue();

			if (localData == null && remoteData == null) continue;

			// The side that is missing the value or holds the older one gets updated
			boolean updateOnServer = !(remoteData != null && (localData == null || remoteData.getUpdated().getTime() >= localData.getUpdated().getTime()));
			// updateOnServer is true when the server lacks the key or the local time is strictly
			// newer; updateOnClient is true when the client lacks it or the server time is
			// strictly newer. Equal times update neither side. Example: local 100 and remote 200
			// give only updateOnClient, while local 300 and remote 200 give only updateOnServer.
			boolean updateOnClient = !(localData != null && (remoteData == null || localData.getUpdated().getTime() >= remoteData.getUpdated().getTime()));

			Logger.log("sync", key, "updateOnServer", updateOnServer, "updateOnClient", updateOnClient);

			if (updateOnClient && !AppUtils.safeEquals(remoteValue, localValue)) {
				DebugLog.log("-CD", "sync-drop-usr", key, localValue);
				DebugLog.log("-CD", "sync-keep-srv ", key, remoteValue);
			}

			if (updateOnServer) {
				DebugLog.log("-CD", "sync-srv-drop", key, remoteValue);
				DebugLog.log("-CD", "sync-keep-usr", key, localValue);
			}

			if (updateOnServer) {
				// localData is non-null here, because updateOnServer needs either a missing remote
				// entry (so the local one exists) or a newer local one.
				actions.add(new Storage.Action(localData.getKey(), localData.getValue(), Storage.ActionType.set));
			}

			if (updateOnClient) {
				// remoteData is non-null here for the same reason. This editor was built with
				// autoFlush false, so these puts are not uploaded again on commit.
				pendingChanges.put(remoteData.getKey(), remoteData.getValue(), remoteData.getUpdated().getTime());
				// Only a real value difference counts as a change; when the value is the same,
				// just the local timestamp moves to the server's.
				if (!AppUtils.safeEquals(remoteValue, localValue)) {
					changedKeys.add(key);
				} else {
					DebugLog.log("-CD", "sync-ts", key, remoteValue);
				}
			}
		}

		if (!actions.isEmpty()) {
			// The upload is started before the local commit and completes asynchronously, later
			// calling applyServerActions.
			sendActions(actions);
		}

		pendingChanges.commit();

		Logger.log("changed values are", changedKeys);
		return changedKeys;
	}

	private void syncChanged(List<AccountData> remote) {
		Set<String> changedKeys = mergeAccounts(remote);

		Logger.log("values changed after sync", changedKeys);
		if (!changedKeys.isEmpty()) {
			connect.notifyDataChanged(changedKeys);
		}
	}


	/**************************************************************************************************************************************************************/
	//				Local changes accumulation and sync
	/**************************************************************************************************************************************************************/


	private void applyServerActions(List<Storage.Action> actions, long timestamp) {
		// Stamps each uploaded entry with the server's timestamp. autoFlush is false, so this
		// write-back is not uploaded again.
		PendingChanges pendingChanges = new PendingChanges(false);
		for (Storage.Action action : actions) {
			pendingChanges.updateEntry(action.getKey(), action.getData(), timestamp);
		}
		pendingChanges.commit();
	}


	@Override
	public final SyncedStore.Editor edit() {
		// Edits made by callers use autoFlush, so their commit uploads the queued actions.
		return new PendingChanges(true);
	}

	private class PendingChanges extends SyncedStore.Base.BaseEditor {
		/**
		 * Actions queued by this editor; commit only uploads them for an autoFlush editor.
		 */
		private List<Storage.Action> pending = new ArrayList<>();
		private boolean autoFlush;
		private boolean hasChanges;

		public PendingChanges(boolean autoFlush) {
			super();
			this.autoFlush = autoFlush;
		}

		@Override
		public void commit() {
			super.commit();
			// Upload needs all three: at least one queued change, an autoFlush editor and sync
			// enabled in the manager.
			if (hasChanges && autoFlush && connect.isSyncEnabled()) {
				sendActions(pending);
			}
		}

		@Override
		public SyncedStore.Editor put(String key, String data, long timestamp) {
			return setEntry(key, data, timestamp, true);
		}

		/**
		 * The hasChanges parameter decides whether a real change is queued for upload. A null
		 * value over an absent or null value is a no-op. The same value with the same timestamp is
		 * also a no-op. The same value with a new timestamp only updates the time and is never
		 * queued.
		 */
		public SyncedStore.Editor setEntry(String key, String data, long timestamp, boolean hasChanges) {
			SyncedStore.Base.StoredEntry existing = AccountDataSync.this.get(key);
			String oldValue = existing == null ? null : existing.getValue();

			if (oldValue == null && data == null) {
				return this;
			} else if (oldValue != null && oldValue.equals(data)) {
				if (existing.getUpdated().getTime() == timestamp) {
					return this;
				}

				return super.put(key, data, timestamp);
			}

			if (hasChanges) {
				pending.add(new Storage.Action(key, data, Storage.ActionType.set));
				this.hasChanges = true;
			}

			return super.put(key, data, timestamp);
		}

		@Override
		public SyncedStore.Editor remove(String key) {
			// A remove is always queued, even for a missing key, and it sets hasChanges, so
			// commit flushes it.
			pending.add(new Storage.Action(key, null, Storage.ActionType.remove));
			this.hasChanges = true;
			return super.remove(key);
		}

		public SyncedStore.Editor updateEntry(String key, String newValue, long timestamp) {
			SyncedStore.Base.StoredEntry existing = AccountDataSync.this.get(key);

			// Keys removed locally since the upload are left alone.
			if (existing == null) {
				return this;
			}

			String oldValue = existing.getValue();

			if (oldValue == null) {
				if (newValue == null) {
					return put(key, null, timestamp);
				}
			} else if (oldValue.equals(newValue)) {
				// The local value still matches what was uploaded, so only its timestamp moves to
				// the server's.
				return put(key, newValue, timestamp);
			}

			DebugLog.log("-CD", "TS-DENY-SRV", key, newValue);
			DebugLog.log("-CD", "TS-KEEP-USR", key, oldValue);

			// The local value changed after the upload, so it is kept and stamped at least one
			// past the server time, without being queued. Example: local time 500 and server time
			// 700 give 701. The next merge then sees the local entry as strictly newer and uploads
			// it.
			return setEntry(key, oldValue, Math.max(existing.getUpdated().getTime(), timestamp + 1), false);
		}

	}

	/**
	 * The remote fetch is asynchronous; the SYNC_FINISHED broadcast is sent from its callback
	 * whether it succeeds or fails.
	 */
	public final void syncData(boolean showMessages, final boolean userConnected, @Nullable final String loginSource) {
		Logger.log("connect data sync ...");

		if (getAccount() == null) {
			Logger.log("no user found - will not sync data");
			return;
		}

		Logger.log("start remote sync call");
		setLoading(true);

		ApiCall<List<AccountData>> batch = fetchRemoteAccounts();
		batch.enqueue(new ResultListener<List<AccountData>>() {
			@Override
			public void onResult(ApiResult<List<AccountData>> result) {
				setLoading(false);
				Logger.log("remote call finished", result.isSuccess());
				// On failure, onServerValues is skipped, so a login-sync completion is not
				// reported for this attempt.
				if (!result.isSuccess()) {
					Logger.log("data fetch failed.");
					AccountNotifier.broadcastManager.sendBroadcast(new Intent("com.fenlerel.login.SYNC_FINISHED"));

					if (showMessages) {
						Toast.makeText(BaseApplication.getInstance(), BaseApplication.getInstance().getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
					}
					return;
				}

				List<AccountData> remote = result.getValue();

				onServerValues(remote, userConnected, loginSource);

				if (remote != null) {
					// The last-sync time is recorded per account id, and only when the server
					// returned a list.
					PrefsHelper.putLong(PrefsHelper.getSharedPrefs("lastSyncPreference"), "lastPreferenceKey" + connect.getAccountId(), System.currentTimeMillis());
				} else if (showMessages) {
					Toast.makeText(BaseApplication.getInstance(), BaseApplication.getInstance().getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
				}

				AccountNotifier.broadcastManager.sendBroadcast(new Intent("com.fenlerel.login.SYNC_FINISHED"));
			}

			@Override
			public boolean isDone() {
				return true;
			}

		});
	}


	public final void onServerValues(final List<AccountData> remote, boolean userConnected, @Nullable final String loginSource) {
		// A null list skips merging, but a connected login is still reported as complete below.
		if (remote == null) {
			Logger.log("server values are null");
		} else {
			Logger.log("server values are ", remote.size());
			syncChanged(remote);
		}

		if (userConnected) {
			connect.notifyLoginSyncComplete(loginSource);
		}
	}

	public ConnectUser getAccount() {
		return account;
	}

	public static class DefaultRemoteSync extends AccountDataSync {
		public DefaultRemoteSync(ConnectManager connect) {
			super(connect);
		}

		@Override
		protected ApiCall<List<AccountData>> fetchRemoteAccounts() {
			// Loads through the account's plain batch endpoints; RemoteSync below uses the Common
			// variants of the same calls.
			return getAccount().storageBatch().batchLoad(null);
		}

		@Override
		protected ApiCall<Long> uploadActions(List<Storage.Action> actions) {
			return getAccount().storageBatch().batchUpdate(actions);
		}

		public DefaultRemoteSync(ConnectManager connect, ConnectUser account, String prefsName) {
			super(connect, account, prefsName);
		}
	}

	public static class RemoteSync extends AccountDataSync {
		public RemoteSync(ConnectManager connect, ConnectUser acount, String prefsName) {
			super(connect, acount, prefsName);
		}

		@Override
		protected ApiCall<List<AccountData>> fetchRemoteAccounts() {
			return getAccount().storageBatch().batchLoadCommon(null);
		}

		@Override
		protected ApiCall<Long> uploadActions(List<Storage.Action> actions) {
			return getAccount().storageBatch().batchUpdateCommon(actions);
		}
	}

}
