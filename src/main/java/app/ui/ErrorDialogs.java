/*
 * Builds and shows error alert dialogs from exceptions, allowing one at a time through static
 * state: a flag set after a successful show and cleared on dismiss, plus a weak reference to the
 * dialog. showErrorWithListener picks a message by exception type and routes network failures
 * through handleNoNetwork, which checks connectivity and storage before choosing a dialog. A click
 * listener, when given, becomes a retry button.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import app.codec2.ResourceException;
import app.utils.AssertHelper;
import app.dictionary.config.SearchManager;
import search.SearchException;

import com.fenlerel.ixbeto.viewer.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ErrorDialogs {

    static boolean dialogShowing = false;
    /**
     * Held weakly so that storing the dialog here does not keep it or its context from being
     * collected.
     */
    static WeakReference<AlertDialog> shownDialog;

    /**
     * True while the last dialog is still reachable and its decor view has a parent, so a flag
     * left set by a dialog that went away without dismissing no longer blocks new ones.
     */
    private static boolean isShownDialogAttached() {
        AlertDialog d = shownDialog == null ? null : shownDialog.get();
        return d != null && d.getWindow() != null && d.getWindow().getDecorView().getParent() != null;
    }
    static DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
        }
    };

    /**
     * Codes 1 to 8 all map to the same string; any other code fails the check and returns 0.
     */
    static int getErrorStringRes(int e) {
        switch (e) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return R.string.b1;
        }
        AssertHelper.check(false);
        return 0;
    }

    public static String getErrorMessage(Context context, SearchException e) {
        return context.getString(getErrorStringRes(e.getErrorCode()));
    }

    public static void showErrorDialog(Context context, String message,
            DialogInterface.OnClickListener listener) {
        String error = context.getString(R.string.g0);
        ErrorDialogs.showDialog(context, error, message, listener);
    }

    /**
     * Only one dialog at a time: calls while one is showing are dropped until the dismiss listener
     * clears the flag or the dialog's window is removed.
     */
    public static void showDialog(Context context, String caption, String message,
            DialogInterface.OnClickListener listener) {
        if (context == null || (dialogShowing && isShownDialogAttached()))
            return;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message);
        alert.setTitle(caption);
        if (listener != null) {
            alert.setPositiveButton(R.string.error_retry, listener);
            alert.setNegativeButton(android.R.string.cancel, null);
        } else
            alert.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = alert.create();
        dialog.setOnDismissListener(onDismissListener);
        // show() can throw, e.g. when the context's window is gone; the flag and reference are set
        // only after it succeeds, so a failed show leaves later dialogs unblocked.
        try {
            dialog.show();
            dialogShowing = true;
            shownDialog = new WeakReference<AlertDialog>(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showError(Context context, Throwable t) {
        showErrorWithListener(context, t, null);
    }

    public static void  showErrorWithListener (Context context, Throwable t, DialogInterface.OnClickListener onClickListener) {
        if (context == null)
            return;
        // Checked in order: search errors use their code's message, resource errors reset the
        // dictionary cache before reporting it, and an I/O error ends here only if handleNoNetwork
        // showed a dialog; otherwise it falls to the generic branch.
        if (SearchException.class.isInstance(t)) {
            showErrorDialog(context, getErrorMessage(context, (SearchException) t), onClickListener);
        } else if (ResourceException.class.isInstance(t)) {
            SearchManager.handleResourceError(context);
            showErrorDialog(context, context.getString(R.string.dictionary_cache_reset), onClickListener);
        } else if (IOException.class.isInstance(t) && ErrorDialogs.handleNoNetwork(context, onClickListener)) {
            return;
        } else {
            String msg = t.getMessage();
            if (msg == null)
                msg = t.toString();
            // Messages containing "index" are not shown; a throwable without a message falls back
            // to toString().
            if (TextUtils.isEmpty(msg) || !msg.contains("index"))
                ErrorDialogs.showErrorDialog(context, msg, onClickListener);
        }
    }

    /**
     * Returns true when it showed a dialog: no active connected network, or connected with no
     * local dictionaries while external storage is shared or not mounted. Otherwise it returns
     * false without showing anything, leaving the caller to report the error.
     */
    public static boolean handleNoNetwork(Context context, DialogInterface.OnClickListener listener) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
            SearchManager manager = SearchManager.getInstance(context);
            if (manager.getLocalDictionaryCount(context) == 0) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    ErrorDialogs.showDialog(context, context.getString(R.string.e2),
                            context.getString(R.string.f1), listener);
                    return true;
                } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    ErrorDialogs.showDialog(context, context.getString(R.string.e2),
                            context.getString(R.string.e1), listener);
                    return true;
                }
            }
            return false;
        } else {
            ErrorDialogs.showDialog(context, context.getString(R.string.d1),
                    context.getString(R.string.c1), listener);
            return true;
        }
    }
}
