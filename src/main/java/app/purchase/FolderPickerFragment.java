/*
 * Builds a two-button confirmation AlertDialog. Cancel just dismisses it, while OK reports back
 * through the target-fragment mechanism, so the caller must set a target fragment and a request
 * code.
 */
package app.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.ixbeto.viewer.R;

/**
 * Asks before the checked bookmarks are deleted; OK answers the target fragment's request with
 * result code 1.
 */
public class FolderPickerFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.bookmarks_delete_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null))
                .create();
    }
}
