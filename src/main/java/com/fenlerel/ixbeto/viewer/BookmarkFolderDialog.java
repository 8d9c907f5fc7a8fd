/*
 * Dialog for moving one or more bookmark collections into another folder of the DictionaryTree.
 * The nodes travel through the fragment arguments as child-index paths from the root, so
 * onCreateDialog can rebuild them. A spinner lists every folder of the tree in preorder, leaving
 * out bookmarks, which are nodes with a URL. The OK button stays disabled until the spinner leaves
 * its starting position. Confirming moves each node that would not end up below itself, then saves
 * the tree.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.codec2.BookmarkCollection;
import app.ui.DictionaryTree;

import java.util.ArrayList;
import java.util.Iterator;

public class BookmarkFolderDialog extends DialogFragment {

	/**
	 * Re-evaluates the OK button on each spinner change; getDialog can be null while the dialog
	 * does not exist yet.
	 */
	private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			AlertDialog dialog = (AlertDialog)getDialog();
			if (dialog != null) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isSelectionChanged());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	
	private class MoveConfirmListener implements DialogInterface.OnClickListener {
		
		/**
		 * Walks up from folder through its ancestors and returns false when bookmarkCollection is
		 * one of them, so a collection is never moved into a folder beneath itself.
		 */
		private boolean isValidMove(BookmarkCollection bookmarkCollection,
				BookmarkCollection folder) {
			while (folder.getParent() != null) {
				if (folder.getParent() == bookmarkCollection) return false;
				folder = folder.getParent();
			}
			
			return true;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			// The external listener is told first, before any move happens.
			if (clickListener != null) {
				clickListener.onClick(dialog, which);
			}
			
			// Moves only when the selected row differs from the preorder position of currentNode's
			// parent, which is the folder holding the last restored node.
			if (which == DialogInterface.BUTTON_POSITIVE && countItemsBefore(currentNode.getParent()) != folderSpinner.getSelectedItemPosition()) {
				int targetPos = folderSpinner.getSelectedItemPosition();
				BookmarkCollection target = folderAdapter.getNodeAt(targetPos);
				Iterator<BookmarkCollection> i = bookmarkNodes.iterator();
				while (i.hasNext()) {
					BookmarkCollection bc = i.next();
					
					if(isValidMove(bc, target)) {
						bc.moveTo(target);
					}
				}
				
				// Persists the whole tree once, after all the moves.
				DictionaryTree.saveTree(getActivity());
			}
		}
		
	}

	private class FolderAdapter extends ArrayAdapter<BookmarkCollection> {

		private BookmarkCollection rootNode = DictionaryTree.getRoot(getActivity());

	    public FolderAdapter() {
	        super(getActivity(), 0);
	    }

	    /**
	     * Maps a preorder spinner position to a folder. Position 0 is the root. Otherwise it walks
	     * the children, subtracting each child's countItems until the index falls inside one
	     * subtree, then descends into it. With a root holding folders A (containing A1) and B,
	     * positions run root=0, A=1, A1=2, B=3. For position 2, A's subtree of size 2 contains
	     * index 1, and the descent leaves 0, landing on A1. An out-of-range index gives null.
	     */
	    private BookmarkCollection getNodeAt
	        (int index)
	    {
	        // check for root
	        if (index == 0)
	            return rootNode;

	        // we start at root (0)
	        index--;

	        // start descending at root
	        BookmarkCollection node = rootNode;
	    	mainloop:
	        while (true)
	        {
		        int i;
	            for (i = 0; i < node.getChildCount(); i++)
	            {
	                int count = countItems(node.getChild(i));
	                if (index < count)
	                {
	                    // go down the tree
	                    node = node.getChild(i);
	                    if (index == 0)
	                        return node;
	                    index--;
	                    continue mainloop;
	                }
	                
	                index -= count;
	            }

	            /* not found */
	            return null;
	        }	        
	    }

		@Override
	    public BookmarkCollection getItem(int i) {
	        return getNodeAt(i);
	    }

	    /**
	     * One row per folder in the tree, the root included.
	     */
	    public int getCount() {
	        return countItems(rootNode);
	    }

	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        TextView view = (TextView) convertView;
	        if (view == null) {
	            view = (TextView)View.inflate
	                (parent.getContext(), android.R.layout.simple_list_item_activated_1, null);
	            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        }

	        BookmarkCollection node = getNodeAt(position);
	        String tree = getPathLabel(node);
	        
	        // Rows rejected by isEnabled are drawn light grey.
	        if (!isEnabled(position)) {
	        	view.setTextColor(Color.LTGRAY);
	        }
	        view.setText(tree);
	        view.setWidth(parent.getWidth());
	        
	        return view;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        TextView view = (TextView) convertView;
	        if (view == null) {
	            view = (TextView)View.inflate
	                (parent.getContext(), android.R.layout.simple_spinner_item, null);
	            view.setEllipsize(null);
	        }

	        BookmarkCollection node = getNodeAt(position);
	        // The closed spinner shows only the folder name; the drop-down shows the full path.
	        view.setText(node.getName());
	        return view;
	    }
	    
	    /**
	     * The name comparison is exact and case-sensitive. Any folder that merely shares a name
	     * with a moved item is therefore disabled too, and so are the moved folders themselves.
	     */
	    @Override
	    public boolean isEnabled(int position) {
	    	// disable the original folder and entries named like one of the moved items
	    	
	    	Iterator<BookmarkCollection> i = bookmarkNodes.iterator();
	    	boolean found = false;
			while (i.hasNext()) {
				BookmarkCollection bc = i.next();
				if (bc.getName().equals(getItem(position).getName())) {
					found = true;
					break;
				}
			}
			if (position == originalPosition || found) {
				return false;
			}
	    	
	    	return true;
	    }
	}
	
	private Spinner folderSpinner;
	private FolderAdapter folderAdapter;
	
	private DialogInterface.OnClickListener clickListener;
	/**
	 * Ends up as the last node restored from the arguments, and its parent defines
	 * originalPosition.
	 */
	private BookmarkCollection currentNode = null;    
	private ArrayList<BookmarkCollection> bookmarkNodes;
	/**
	 * Preorder spinner position of the starting folder; it is -1 until onCreateDialog runs.
	 */
	private int originalPosition = -1;
	
	private boolean isSelectionChanged() {
		if (folderSpinner != null && folderSpinner.getSelectedItemPosition() != originalPosition)
			return true;
		return false;
	}

	/**
	 * Builds a label from the node upward, stopping at the first ancestor named Favorites
	 * (case-insensitive), with names joined by ' / '. For Favorites > Work > Docs the result is '
	 * / Work / Docs'. Without such an ancestor the chain runs to the root and includes the root's
	 * name.
	 */
	public static String getPathLabel
            (BookmarkCollection node)
    {
        String ret = node.getName();
        while (node.getParent() != null &&
        		!(node.getParent().getName().equalsIgnoreCase("Favorites"))) {
            node = node.getParent();
            ret = node.getName() + " / " + ret;
        }
        if (node.getParent() != null && node.getParent().getName().equalsIgnoreCase("Favorites"))
        	return " / " + ret;
        return ret;
    }

    /**
     * Returns the child indices leading from the root to node, root first; the root itself gives
     * an empty array. It counts the depth first, then fills the array from the deepest level
     * upward by finding node among its parent's children.
     */
    public static int[] getIndexPath
            (BookmarkCollection node)
    {
        BookmarkCollection parent = node.getParent();
        int[] ret; 
        {
            int count = 0;
            while (parent != null) {
                count++;
                parent = parent.getParent();
            }
            ret = new int[count];
        }
        int i = ret.length;
        while (i > 0)
        {
            i--;
            parent = node.getParent();
            int j;
            // Identity search with no bound, so node must really be one of parent's children.
            for (j = 0; parent.getChild(j) != node; j++);
            ret[i] = j;
            node = parent;
        }

        return ret;
    }

    static BookmarkFolderDialog newInstance(ArrayList<BookmarkCollection> nodes) {
    	
	    BookmarkFolderDialog d = new BookmarkFolderDialog();
	    Bundle b = new Bundle();
	    // Each node is stored as an index path under its own numbered key, so the list survives
	    // re-creation of the fragment without holding object references.
	    b.putInt("bookmark-count", nodes.size());
	    for (int i = 0; i < nodes.size(); i++) {
	    	b.putIntArray("bookmark-path_" + i, getIndexPath(nodes.get(i)));
	    }
	    d.setArguments(b);
	    return d;
    }

    /**
     * A bookmark (non-null URL) counts 0, and a folder counts itself plus every folder below it.
     * The result is the number of spinner rows the subtree occupies.
     */
    public static int countItems
            (BookmarkCollection node)
        {
            if (node.getUrl() != null)
                return 0;
            int ret = 1;
            for (int i = 0; i < node.getChildCount(); i++)
            {
                ret += countItems(node.getChild(i));
            }
            return ret;
        }

    /**
     * Returns node's preorder position among folders: 1 for the parent's row, plus the subtree
     * sizes of all earlier siblings, plus the parent's own position, found recursively. In the
     * tree above, B gets 1 + 2 (A's subtree) + 0 = 3. The loop has no bound and needs node to be a
     * child of its parent.
     */
    public static int countItemsBefore
            (BookmarkCollection node)
        {
            if (node.getParent() == null)
                return 0;
            int ret = 1;
            for (int i = 0; ; i++)
            {
                if (node.getParent().getChild(i) == node)
                    return ret + countItemsBefore(node.getParent());

                ret += countItems(node.getParent().getChild(i));
            }
        }

    public void setClickListener(DialogInterface.OnClickListener clickListener) {
    	this.clickListener = clickListener;
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {    
        
    	int size = getArguments().getInt("bookmark-count");
    	bookmarkNodes = new ArrayList<BookmarkCollection>();
    	for (int i = 0; i < size; i++) {
    		int[] indices = getArguments().getIntArray("bookmark-path_" + i);
    		// Each path is resolved from the current root, so the tree must still have the same
    		// shape as when newInstance ran.
    		currentNode = DictionaryTree.getRoot(getActivity());
    		for (int ii = 0; ii < indices.length; ii++) {
    			currentNode = currentNode.getChild(indices[ii]);
    		}
    		
    		bookmarkNodes.add(currentNode);
    	}
        Context context = IxbeToApp.toContext(getActivity());
        AlertDialog.Builder ab = new AlertDialog.Builder(context);

        ab.setNegativeButton(android.R.string.cancel, null);

        // Only OK gets MoveConfirmListener; Cancel just dismisses the dialog.
        ab.setPositiveButton(android.R.string.ok, new MoveConfirmListener());
        
        View folderSpinLayout = View.inflate
	        (context, R.layout.b0, null);


        ab.setTitle(R.string.N0);

        
        folderAdapter = new FolderAdapter();
        folderSpinner = folderSpinLayout.findViewById(R.id.t0);
        folderSpinner.setAdapter(folderAdapter);
        originalPosition = countItemsBefore(currentNode.getParent());
        folderSpinner.setSelection(originalPosition);
        
        folderSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
    
        ab.setView(folderSpinLayout);
        
        return ab.create();        
	}

    @Override
    public void onDestroyView() {
    	// Once this reference is dropped, isSelectionChanged reports false.
    	folderSpinner = null;
    	super.onDestroyView();
    }
	
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// Determine here if we have something valid
    	AlertDialog dialog = (AlertDialog)getDialog();
        // The dialog's buttons are available only once it is shown, so the initial enabled state
        // is set here rather than in onCreateDialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isSelectionChanged());
    }

}
