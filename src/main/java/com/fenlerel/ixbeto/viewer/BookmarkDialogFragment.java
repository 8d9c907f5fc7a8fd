/*
 * Shows a name field and, on OK, inserts a bookmark or a folder into the tree from DictionaryTree,
 * saves the tree and notifies listeners. The target folder travels in the arguments as a path of
 * child indexes from the root, so a recreated dialog still knows it. OK walks that path from the
 * current root, adds the entry and saves. It then tells both the listener set with setListener and
 * every BookmarkSavedListener fragment in the parent manager.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.codec2.BookmarkCollection;
import app.purchase2.TitleSymbolFilter;
import app.ui.DictionaryTree;

/**
 * Adds a bookmark of an article url, or a folder when the url is null, under a name the user may
 * edit, to a folder of the bookmark tree (the root unless given).
 */
public class BookmarkDialogFragment extends DialogFragment {
    public interface BookmarkSavedListener {
        void onBookmarkSaved();
    }

    public interface BookmarkListener {
        void onSaved();
    }

    /**
     * Not kept across recreation: after the dialog is rebuilt, this stays null until setListener
     * is called again.
     */
    private BookmarkListener listener;

    public static BookmarkDialogFragment newInstance(String title, String url) {
        BookmarkDialogFragment f = new BookmarkDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    public static BookmarkDialogFragment newInstance(BookmarkCollection folder, String url) {
        BookmarkDialogFragment f = newInstance("", url);
        // The folder is stored as an index path so that the arguments hold only plain values.
        f.getArguments().putIntArray("folder-path", BookmarkRenameDialog.computeBookmarkPath(folder));
        return f;
    }

    public void setListener(BookmarkListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.k0, null);
        final EditText input = view.findViewById(R.id.f2);
        input.setText(getArguments().getString("title"));
        final String url = getArguments().getString("url");
        return new AlertDialog.Builder(getActivity())
                .setTitle(url == null ? R.string.bookmark_new_folder : R.string.bookmark_add)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // validateTitle runs on the field before its text is read.
                    TitleSymbolFilter.validateTitle(getActivity(), input);
                    String title = input.getText().toString().trim();
                    // An empty name saves nothing; the dialog still closes, as it does for any
                    // positive-button tap.
                    if (title.isEmpty())
                        return;
                    BookmarkCollection folder = DictionaryTree.getRoot(getActivity());
                    int[] path = getArguments().getIntArray("folder-path");
                    // Walks the indexes from the root: path {2, 0} goes to the root's child 2,
                    // then to that folder's child 0. With no path, the root is the target.
                    for (int i = 0; path != null && i < path.length; i++)
                        folder = folder.getChild(path[i]);
                    folder.add(title, url);
                    // The tree is saved right after the add and before anyone is notified, so
                    // listeners that reload it see the new entry.
                    DictionaryTree.saveTree(getActivity());
                    notifySaved();
                })
                .create();
    }

    private void notifySaved() {
        if (listener != null)
            listener.onSaved();
        // Every fragment of the parent manager that implements BookmarkSavedListener is told, in
        // addition to the set listener.
        for (Fragment f : getParentFragmentManager().getFragments()) {
            if (f instanceof BookmarkSavedListener)
                ((BookmarkSavedListener) f).onBookmarkSaved();
        }
    }
}
