/*
 * Shows how much storage the offline database and the whole app data directory use, and lets the
 * user delete either. onCreate reads both sizes and wires the two buttons. onClick opens a
 * confirmation dialog, and its OK button runs deleteOfflineDb or clearAllData, both of which end
 * the process afterwards. The data root is always taken as the parent of the cache directory. The
 * full reset walks that root in three passes, which together keep lib, the listed preference files
 * and names containing firebase. prepareDownload reuses the static deleteOfflineFiles without
 * needing an activity.
 */
package com.fenlerel.ixbeto;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.ixbeto.viewer.R;

import app.dictionary.config.SearchManager;

import java.io.File;

public class ManageActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Buttons and size labels are bound in onCreate, and onClick tells the buttons apart by
	 * reference.
	 */
	private Button offlineDbButton;
	private TextView dbSizeText;
	private TextView totalSizeText;
	private Button deleteAllButton;

	/**
	 * Order matters for coverage: deleteOtherAppData skips shared_prefs and files, so the two
	 * selective passes before it are the only ones that clean those folders.
	 */
	private void clearAllData() {
		ManageActivity.deleteOfflineFiles(this);
		deleteSharedPrefs();
		deleteFilesFolder();
		deleteOtherAppData();

		// Ending the process with status 0 right after finish means nothing in memory carries on
		// over the deleted files.
		finish();
		System.exit(0);
	}

	private void deleteOfflineDb() {
		ManageActivity.deleteOfflineFiles(this);
		finish();
		System.exit(0);
	}

	/** Clears the database folder before a new download. */
	public static void prepareDownload(Context context) {
		deleteOfflineFiles(context);
	}

	/**
	 * Deletes only plain files directly inside the database directory, and subdirectories with
	 * their contents stay. If the directory is missing or is not a directory, list returns null
	 * and nothing happens.
	 */
	public static void deleteOfflineFiles(Context context) {
		String directory = SearchManager.getInstance(context).getDbDirectory();
		String[] children = new File(directory).list();
		if (children != null) {
			for (String child : children) {
				File file = new File(directory + "/" + child);
				if (!file.isDirectory()) {
					deleteRecursively(file);
				}
			}
		}
	}

	/**
	 * Finds the files folder under the data root and prunes it with deleteExceptFirebase. It
	 * returns quietly when the cache directory, its parent or the root is missing.
	 */
	private void deleteFilesFolder() {
		File cacheDirectory = this.getCacheDir();
		if (cacheDirectory != null && cacheDirectory.exists() && cacheDirectory.getParent() != null) {
			File rootDirectory = new File(cacheDirectory.getParent());
			if (rootDirectory.exists()) {
				String[] children = rootDirectory.list();
				if (children != null) {
					for (String child : children) {
						if (child.equals("files")) {
							File file = new File(rootDirectory, child);
							deleteExceptFirebase(file);
						}
					}
				}
			}
		}
	}

	/**
	 * Same lookup as deleteFilesFolder but for shared_prefs, pruned with deleteUnkeptPrefs so the
	 * kept preference files survive.
	 */
	private void deleteSharedPrefs() {
		File cacheDirectory = this.getCacheDir();
		if (cacheDirectory != null && cacheDirectory.exists() && cacheDirectory.getParent() != null) {
			File rootDirectory = new File(cacheDirectory.getParent());
			if (rootDirectory.exists()) {
				String[] children = rootDirectory.list();
				if (children != null) {
					for (String child : children) {
						if (child.equals("shared_prefs")) {
							File file = new File(rootDirectory, child);
							deleteUnkeptPrefs(file);
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes children first, then the item itself, and returns the result of that last delete.
	 * The first failing child stops the walk and returns false, leaving the remaining siblings and
	 * the parent in place. Example: a dir holding a.txt and sub/b.txt loses a.txt, b.txt, sub and
	 * then dir, in the order list returns them.
	 */
	public static boolean deleteRecursively(File directory) {
		if (directory != null && directory.isDirectory()) {
			String[] children = directory.list();
			if (children != null) {
				for (String child : children) {
					boolean success = deleteRecursively(new File(directory, child));
					if (!success) {
						return false;
					}
				}
			}
		}

		return directory.delete();
	}

	/**
	 * Sums the same set that deleteOfflineFiles removes, top-level plain files only, so the dialog
	 * figure matches what gets deleted.
	 */
	private long getOfflineDbSize() {
		long size = 0;
		String directory = SearchManager.getInstance(this).getDbDirectory();
		String[] children = new File(directory).list();
		if (children != null) {
			for (String child : children) {
				File file = new File(directory + "/" + child);
				if (!file.isDirectory()) {
					size += file.length();
				}
			}
		}

		return size;
	}

	/**
	 * Recursive byte total of every plain file below the directory. A null directory, or one that
	 * cannot be listed, counts as 0, and directory entries themselves add nothing.
	 */
	private long directorySize(File directory) {
		long length = 0;
		if (directory != null) {
			String[] children = directory.list();
			if (children != null) {
				for (String child : children) {
					File file = new File(directory, child);
					if (file.isDirectory()) {
						length += directorySize(file);
					} else {
						length += file.length();
					}
				}
			}
		}

		return length;
	}

	// Preference files that survive a full data reset
	private boolean isKeptPrefsFile(String name) {
		// Exact, case-sensitive match on the whole file name, extension included.
		switch (name) {
			case "BILLING_PREFS_FILE.xml":
			case "TRIAL_PREFS.xml":
			case "WORD_COUNTER_PREFS.xml":
			case "REDEEM_PREFS.xml":
				return true;
			default:
				return false;
		}
	}

	/**
	 * OK runs clearAllData, while Cancel has an empty handler, so the dialog just closes.
	 */
	private void showDeleteAllDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "Delete app data?";
		builder.setTitle(title);
		String message = "All this app's data will be deleted permanently. This includes all favourites, recents,"
				+ " settings, offline database, etc.";
		builder.setMessage(message)
				.setPositiveButton(
						R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								clearAllData();
							}
						})
				.setNegativeButton(
						R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showDeleteDbDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "Delete offline database?";
		builder.setTitle(title);
		// The size is read once, when the dialog is built: 5,242,880 bytes gives 5.00 MB.
		// String.format uses the default locale, so the decimal separator may be a comma.
		float megabytes = getOfflineDbSize() / (1024f * 1024f);
		String message = String.format("%.2f", megabytes) + " MB will be deleted.";
		builder.setMessage(message)
				.setPositiveButton(
						R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								deleteOfflineDb();
							}
						})
				.setNegativeButton(
						R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Deletes every entry under the data root except lib, shared_prefs and files, including the
	 * cache directory itself, each through deleteRecursively.
	 */
	public void deleteOtherAppData() {
		File rootDirectory = this.getCacheDir();
		File parentFolder = new File(rootDirectory.getParent());
		if (parentFolder.exists()) {
			String[] children = parentFolder.list();
			for (String child : children) {
				if (!child.equals("lib") && !child.equals("shared_prefs") && !child.equals("files")) {
					File file = new File(parentFolder, child);
					deleteRecursively(file);
				}
			}
		}
	}

	/**
	 * Walks like deleteRecursively, but never stops early and ignores delete results. The keep
	 * test looks only at each item's own name, so a file inside a firebase-named folder is deleted
	 * unless its own name contains firebase. A folder that still holds kept entries stays, because
	 * a non-empty directory is not deleted.
	 */
	public void deleteExceptFirebase(File file) {
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			if (children != null) {
				for (String child : children) {
					deleteExceptFirebase(new File(file, child));
				}
			}
		}

		if (file != null && !file.getName().contains("firebase")) {
			file.delete();
		}
	}

	/**
	 * Same walk as deleteExceptFirebase, with isKeptPrefsFile as the keep test. The shared_prefs
	 * folder itself is also tried, and it stays while any kept file remains in it.
	 */
	public void deleteUnkeptPrefs(File file) {
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			if (children != null) {
				for (String child : children) {
					deleteUnkeptPrefs(new File(file, child));
				}
			}
		}

		if (file != null && !isKeptPrefsFile(file.getName())) {
			file.delete();
		}
	}

	/**
	 * Returns 0 when the cache directory, its parent or the root is missing, and otherwise the
	 * recursive size of the whole data root.
	 */
	public long getTotalAppSize() {
		long size = 0;
		File cacheDirectory = this.getCacheDir();
		if (cacheDirectory != null && cacheDirectory.exists() && cacheDirectory.getParent() != null) {
			File rootDirectory = new File(cacheDirectory.getParent());
			if (rootDirectory.exists()) {
				size = directorySize(rootDirectory);
			}
		}

		return size;
	}

	@Override
	public void onClick(View view) {
		// Reference comparison against the bound buttons; any other view is ignored.
		if (view == offlineDbButton) {
			showDeleteDbDialog();
		} else if (view == deleteAllButton) {
			showDeleteAllDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_activity);
		offlineDbButton = findViewById(R.id.delete_offline_db);
		deleteAllButton = findViewById(R.id.delete_all_data);
		dbSizeText = findViewById(R.id.offline_db_size);
		totalSizeText = findViewById(R.id.total_size);

		// Both sizes are computed once here on the main thread and are not refreshed while the
		// activity stays open.
		long dbSize = getOfflineDbSize();
		long appSize = getTotalAppSize();
		// The database is counted once: getTotalAppSize already holds it when it lies under the
		// data root.
		if (!new File(SearchManager.getInstance(this).getDbDirectory()).getAbsolutePath().startsWith(getCacheDir().getParent()))
			appSize += dbSize;

		// Bytes become megabytes with two decimals: 1,572,864 bytes shows 1.50 MB.
		dbSizeText.setText(String.format("%.2f", dbSize / (1024f * 1024f)) + " MB");
		totalSizeText.setText(String.format("%.2f", appSize / (1024f * 1024f)) + " MB");

		offlineDbButton.setOnClickListener(this);
		deleteAllButton.setOnClickListener(this);
	}
}
