/*
 * Lists this app's dictionaries to other apps as cursor rows with the columns id, name and pack.
 * Each query builds a new MatrixCursor and fills it from SearchManager's dictionary list, naming
 * the rows after the app's own label. Insert, update, delete and getType change nothing and return
 * null or 0.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dictionary.config.SearchManager;

public class DictionaryEnumerationProvider extends ContentProvider
{
	/**
	 * Adds no rows when the dictionary list is null or when the app label cannot be loaded. With
	 * exactly one dictionary the row name is the bare app label. With several, each name gets the
	 * dictionary name in parentheses: label "A" with dictionary "B" gives "A (B)". Every row
	 * carries the same package name in the pack column.
	 */
	private void addDatabaseRows(MatrixCursor c) {
		DictionaryInfo[] dicts = SearchManager.getInstance(getContext()).getDictionaries();
		if (dicts != null) {
			String id_pack = getContext().getPackageName();
			String pack_name = "";
			try {
				PackageManager pm = getContext().getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(getContext().getPackageName(), 0);
				pack_name = ai.loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return;
			}

			if (dicts.length == 1) {
				c.addRow(new Object[]{
					dicts[0].getKey(),
					pack_name,
					id_pack
				});
			}  else {
				for (DictionaryInfo di : dicts) {
					String dict_name = pack_name + " (" + di.getName() + ")";
					c.addRow(new Object[]{
						di.getKey(),
						dict_name,
						id_pack
					});
				}
			}
		}
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	@Nullable
	public Cursor query(@NonNull Uri uri, @Nullable String [] projection, @Nullable String selection,
						@Nullable String [] selectionArgs, @Nullable String sortOrder) {
		// Below Android O the caller gets null instead of a cursor, even an empty one.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			return null;
		}

		String[] columns = { "id", "name", "pack" };
		MatrixCursor c = new MatrixCursor(columns);
		addDatabaseRows(c);
		return c;
	}

	@Override
	@Nullable
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Override
	@Nullable
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
					  @Nullable String[] selectionArgs) {
		return 0;
	}
}
