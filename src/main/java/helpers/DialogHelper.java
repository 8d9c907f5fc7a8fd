/*
 * Shows three AlertDialogs around the offline dictionary database. The download dialog shows the
 * size in megabytes. On OK it resets and starts the download through SearchManager, passing a
 * Runnable that sends a RESUME intent to DownloadService and refreshes the settings fragment;
 * Cancel sends STOP. The update dialog resets and restarts the same download with the caller's
 * Runnable. The error dialog offers only Cancel. Every dialog is built on the given context, which
 * must be able to host a window.
 */
package helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.dictionary.config.SearchManager;
import com.fenlerel.ixbeto.ManageActivity;
import com.fenlerel.ixbeto.viewer.DownloadService;
import com.fenlerel.ixbeto.viewer.R;
import app.ui.DrawerSettingsFragment;

public class DialogHelper {
    public static void showDownloadDialog(final Context context, final Fragment fragment, long size) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.download_dialog_title);
        // Converts bytes to megabytes by dividing by 1048576; for example, 52428800 becomes 50.0.
        // The format string must therefore take a floating-point argument, or String.format
        // throws.
        builder.setMessage(String.format(context.getString(R.string.download_dialog_message), (double) size / (1024 * 1024)));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Download now.
                ManageActivity.prepareDownload(context);
                SearchManager.getInstance(context).resetDownload();
                SearchManager.getInstance(context).downloadDatabase(new Runnable() {
                    public void run() {
                        // The action string tells DownloadService what to do; RESUME here and STOP
                        // below are the only actions this class sends.
                        Intent intent = new Intent("com.fenlerel.ixbeto.RESUME", null, context, DownloadService.class);
                        context.startService(intent);

                        // instanceof is false for null, so any other or absent fragment is simply
                        // not refreshed.
                        if (fragment instanceof DrawerSettingsFragment) {
                            ((DrawerSettingsFragment) fragment).refreshDownloadState();
                        }
                    }
                });
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("com.fenlerel.ixbeto.STOP", null, context, DownloadService.class);
                context.startService(intent);
            }
        });

        // Back presses and outside taps cannot dismiss the dialog, so the user must pick one of
        // the two buttons.
        builder.setCancelable(false);

        builder.create().show();
    }

    public static void showUpdateDialog(final Context context, final Runnable onUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Database Update");
        // Unlike the download dialog, this one sends no service intent; onUpdate goes straight to
        // downloadDatabase.
        builder.setMessage("New dictionary database is available. Would you like to update your offline copy now?").setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SearchManager.getInstance(context).resetDownload();
                SearchManager.getInstance(context).downloadDatabase(onUpdate);
            }
        }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    public static void showErrorDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.error_dialog_title));
        builder.setMessage(context.getString(R.string.error_dialog_message));

        // A null listener makes the button just dismiss the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.create().show();
    }
}
