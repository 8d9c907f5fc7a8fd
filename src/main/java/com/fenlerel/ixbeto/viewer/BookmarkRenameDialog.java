/*
 * Shows a dialog for renaming one node of the bookmark tree, and saves the tree when the title
 * really changes. newInstance stores the node only as a path of child indexes from the root.
 * onCreateDialog walks that path down from DictionaryTree's root to find the node again, so only
 * plain ints go into the fragment arguments. The OK button is enabled only while hasValidChange
 * holds; that is checked in onStart and again after each edit. Pressing OK writes the title
 * through RenameClickListener.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.codec2.BookmarkCollection;
import app.purchase2.TitleSymbolFilter;
import app.ui.DictionaryTree;

public class BookmarkRenameDialog extends DialogFragment {
    BookmarkCollection bookmark = null;
    EditText inputField;
    /**
     * Title at the moment the dialog was built; hasValidChange compares against it, while the OK
     * handler compares against the node's current title.
     */
    String originalText = null;

    static BookmarkRenameDialog newInstance(BookmarkCollection bm) {
        BookmarkRenameDialog f = new BookmarkRenameDialog();

        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", computeBookmarkPath(bm));
        f.setArguments(args);

        return f;
    }

    /**
     * Returns the child indexes leading from the root down to the bookmark, outermost first. The
     * first loop counts ancestors, and the second fills the array from the back while climbing.
     * Example: a node that is child 2 of a node that is child 0 of the root gives numParents 2,
     * then path[1]=2, then path[0]=0, so [0, 2]. The root itself yields an empty array. Children
     * are matched by identity, so the node must be one of its parent's own children.
     */
    static int[] computeBookmarkPath(BookmarkCollection bookmark) {
        int numParents = 0;
        for (BookmarkCollection parent = bookmark.getParent();
                parent != null;
                parent = parent.getParent())
            ++numParents;

        int path[] = new int[numParents];
        for (int i = numParents - 1; i >= 0; --i) {
            BookmarkCollection parent = bookmark.getParent();
            int index = 0;
            while (parent.getChild(index) != bookmark)
                ++index;
            path[i] = index;
            bookmark = parent;
        }

        return path;
    }

    private void hideKeyboard() {
        if (isAdded()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null && imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The walk below relies on the tree having the same shape as when the path was computed.
        int path[] = getArguments().getIntArray("bookmark-path");

        // Find the bookmark of interest
        bookmark = DictionaryTree.getRoot(getActivity());
        for (int i = 0; i < path.length; ++i)
            bookmark = bookmark.getChild(path[i]);

        // Create and initialize the dialog
        Context context = IxbeToApp.toContext(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new RenameClickListener());

        View view = View.inflate(context, R.layout.k0, null);

        // Initialize the input field
        inputField = view.findViewById(R.id.f2);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires this watcher while the dialog is still being built, when
                // getDialog returns null, hence the check; onStart sets the button's first state.
                TitleSymbolFilter.validateTitle(getActivity(),inputField);

                AlertDialog dialog = (AlertDialog) getDialog();
                if (dialog != null)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasValidChange());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignored
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignored
            }
        });
        originalText = bookmark.getTitle();
        inputField.setText(originalText);
        // Puts the cursor after the title; Math.min keeps the index within the field's current
        // length.
        inputField.setSelection(Math.min(originalText.length(), inputField.length()));

        builder.setTitle(R.string.Q0);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        inputField = null;
        // hideKeyboard works from the activity's current focus, so it does not need inputField.
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Dialog buttons exist only once the dialog is shown, so the first state is set here
        // rather than in onCreateDialog; with the original title in the field, OK starts disabled.
        super.onStart();
       ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(hasValidChange());
    }

    /**
     * True only for a non-empty title that differs from originalText: a dialog opened on "Notes"
     * gives false for "Notes" and for "", and true for "Notes 2".
     */
    boolean hasValidChange() {
        String str = inputField.getText().toString();
        return str != null && str.length()!=0 && !str.equals(originalText);
    }

    // Call back functions for dialog
    class RenameClickListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    boolean changed = false;

                    String newTitle = inputField.getText().toString();
                    // Compares with the node's current title, and the whole tree is saved only
                    // when a real change was made.
                    if (!newTitle.equals(bookmark.getTitle())) {
                        bookmark.setTitle(newTitle);
                        changed = true;
                    }

                    // Save the changes, if applicable
                    if (changed)
                        DictionaryTree.saveTree(getActivity());
                    hideKeyboard();
                    break;
            }
        }
    }

}
