/*
 * Turns a Uri into a local File. A file Uri maps straight to its path. A content Uri is first
 * looked up in the media store images table when it is a document Uri whose id has a colon, then
 * queried directly for a path column. If the provider rejects that query with
 * IllegalArgumentException, its bytes are copied into a new file in the app cache directory.
 * Lookups use the application instance's ContentResolver; other schemes, and lookups that find
 * nothing, give null.
 */
package files;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import org.apache.commons.io.IOUtils;

import com.fenlerel.android.BaseApplication;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UriUtils {

	/**
	 * Matched against Uri.getScheme() with equals called on the constant, so a Uri with no scheme
	 * falls through to null.
	 */
	public static String SCHEME_FILE = "file";
	public static String SCHEME_CONTENT = "content";

	@Nullable
	@Deprecated
	public static File getFile(Uri uri) {
		if (uri == null) {
			return null;
		}

		String scheme = uri.getScheme();
		if (SCHEME_FILE.equals(scheme)) {
			return new File(uri.getPath());
		} else if (SCHEME_CONTENT.equals(scheme)) {

			Cursor cursor = null;
			// On KITKAT and later a document Uri whose id holds a colon is looked up in the media
			// store; any other content Uri is queried directly below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					&& DocumentsContract.isDocumentUri(BaseApplication.getInstance(), uri)
					&& DocumentsContract.getDocumentId(uri).contains(":")) {
				String wholeID = DocumentsContract.getDocumentId(uri);

				// Split at colon, use second item in the array
				String id = wholeID.split(":")[1];

				String[] column = {MediaStore.Images.Media.DATA};

				// where id is equal to
				String sel = MediaStore.Images.Media._ID + "=?";

				cursor = BaseApplication.getInstance().getContentResolver().
						query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							  column, sel, new String[]{id}, null);

				// Stays empty when no row matches, which sends control on to the direct query
				// below instead of returning.
				String filePath = "";

				int columnIndex = cursor.getColumnIndex(column[0]);

				if (cursor.moveToFirst()) {
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();
				// Nulled so the finally block cannot close this already closed cursor if the next
				// query throws before reassigning it.
				cursor = null;

				if (!TextUtils.isEmpty(filePath)) {
					return new File(filePath);
				}
			}

			String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
			try {
				cursor = BaseApplication.getInstance().getContentResolver().query(uri, proj, null, null, null);
				if (cursor == null || !cursor.moveToFirst()) {
					return null;
				}

				final int index;
				// Uris under this authority prefix read the display name column instead of the
				// data column.
				if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
					index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				} else {
					index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				}

				// getColumnIndex gives -1 when the provider did not return the column; that case
				// and an empty value both end in null.
				if (index != -1) {
					String path = cursor.getString(index);
					if (!TextUtils.isEmpty(path)) {
						return new File(path);
					}
				}
			} catch (IllegalArgumentException e) {
				// The provider refused the query, so the content is read through a file descriptor
				// and copied instead.
				return copyToTempFile(BaseApplication.getInstance(), BaseApplication.getInstance().getContentResolver(), uri);
			} catch (SecurityException e) {
				// ignore
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	@Nullable
	private static File copyToTempFile(Context context, ContentResolver contentResolver, Uri uri) {
		if (uri == null) {
			return null;
		}

		// Both streams start null so the finally block can close whichever were opened;
		// closeQuietly ignores null and close errors.
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			FileDescriptor readableFileDescriptor = contentResolver.openFileDescriptor(uri, "r").getFileDescriptor();
			fileInputStream = new FileInputStream(readableFileDescriptor);
			String filePath = createTempFilePath(context);
			fileOutputStream = new FileOutputStream(filePath);

			// Copies in 4096-byte chunks until read returns -1 at end of stream; any IOException,
			// including failing to open the descriptor, yields null.
			int read;
			byte[] bytes = new byte[4096];
			while ((read = fileInputStream.read(bytes)) != -1) {
				fileOutputStream.write(bytes, 0, read);
			}

			return new File(filePath);
		} catch (IOException e) {
			return null;
		} finally {
			IOUtils.closeQuietly(fileInputStream);
			IOUtils.closeQuietly(fileOutputStream);
		}
	}

	private static String createTempFilePath(Context context) throws IOException {
		// Creates an empty, uniquely named file in the cache directory; with no leading dot in the
		// suffix, names end in tmp, as in image123tmp.
		return File.createTempFile("image", "tmp", context.getCacheDir()).getAbsolutePath();
	}
}
