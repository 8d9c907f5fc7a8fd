/*
 * Shows one folder of a bookmark tree as a list or grid, with a selection mode, four sort orders,
 * moving and deleting of checked items, and swipe-to-delete with a three-second undo. restoreState
 * picks the folder by walking folderPath down from the DictionaryTree root into the shared
 * bookmarks collection, which every adapter call and menu action then reads and changes. Menu item
 * fields are filled in onCreateOptionsMenu and must exist before updateMenuState runs. onResume
 * registers a preference listener and re-sorts, and onStop unregisters it and commits any removals
 * still waiting for undo.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codec2.BookmarkCollection;
import com.fenlerel.ixbeto.viewer.text.SpanUtils;
import app.device2.DensityUtils;
import app.purchase.FolderPickerFragment;
import ui.theme.ThemeUtils;
import app.ui.DictionaryTree;
import app.ui.ThemeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// Lists the bookmarks of one folder, with selection, sorting and swipe-to-delete
public class BookmarksFragment extends BaseListFragment2 implements BookmarkDialogFragment.BookmarkListener, DialogInterface.OnClickListener
{
    /**
     * List of the folder's entries; swipe handling and empty-state toggling are attached to it.
     */
    private RecyclerView recyclerView;
    private BookmarkAdapter adapter;
    private ImageView headerImage;
    private TextView emptyView;
    /**
     * Indexes of nested folders, starting from the root; null leaves the root collection shown. It
     * comes from the "path" argument or saved state.
     */
    private ArrayList<Integer> folderPath;
    private MenuItem addItem,selectItem,cancelItem,deleteItem;
    private MenuItem sortAzItem,sortZaItem,sortFirstItem,sortLastItem;
    private MenuItem moveItem;
    /**
     * The constant names are stored as strings under the "favorites-sort" preference and compared
     * by name, so renaming a constant would stop a stored order from matching.
     */
    public enum SortOrder
    {AZ,ZA,First,Last};

    /**
     * True while items can be checked; it controls the check icons, the menu items shown, swipe
     * enabling and the registered back callback.
     */
    private boolean selectionMode;
    private MenuPopupHelper popupHelper;
    private PopupMenu overflowMenu;

    /**
     * Colours the whole title by wrapping it in a span that covers index 0 to its length; used for
     * dark themes.
     */
    private void tintMenuItem(MenuItem item, int color)
    {
        SpannableString spanString = new SpannableString(item.getTitle());
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        item.setTitle(spanString);
    }


    /**
     * Leaving selection clears every check and drops the back callback, but only if the dispatcher
     * reports an enabled callback; entering registers it tied to this fragment's lifecycle.
     * Callers still need to notify the adapter so the check icons redraw.
     */
    private void toggleSelectionMode()
    {
        selectionMode = !selectionMode;
        if (!selectionMode)
        {
            adapter.checkedItems.clear();
            OnBackPressedDispatcher onBackDispatcher = requireActivity().getOnBackPressedDispatcher();
            if (onBackDispatcher.hasEnabledCallbacks())
                backCallback.remove();
        }
        else
        {
            requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
        }
        updateMenuState();
    }

    /**
     * Builds a path string from the folder indexes plus the item position. For example, folderPath
     * [2,5] and position 7 give "//bookmarks/2/5/7", which parsePath turns back into [2,5,7].
     */
    private String buildItemPath(int position)
    {
        String ret = "//bookmarks/";

        if (folderPath != null)
        {
            for (int idx = 0; idx < folderPath.size(); idx++)
            {
                ret += folderPath.get(idx) + "/";
            }
        }
        ret += position;
        return ret;
    }


    /**
     * Counts as root when this fragment's id is R.id.k0, or when whatever sits under R.id.k0 is
     * not a BookmarksFragment; the menu methods return early otherwise.
     */
    private boolean isRootLevel()
    {
        boolean isRoot = false;
        if (getId()==R.id.k0 ||
                !(getActivity().getSupportFragmentManager().findFragmentById(R.id.k0) instanceof BookmarksFragment))
        {
            isRoot=true;
        }
        return isRoot;
    }
    /**
     * Gathers only the entries whose checked value is true and passes them to
     * BookmarkFolderDialog. This fragment is the dialog's click listener, so onClick then leaves
     * selection mode.
     */
    private void deleteSelected()
    {
        BookmarkCollection b;
        ArrayList<BookmarkCollection> items = new ArrayList<BookmarkCollection>();
        for (HashMap.Entry<Integer, Boolean> entry : adapter.checkedItems.entrySet())
        {
            if (entry.getValue())
            {
                b = bookmarks.getItem(entry.getKey());
                items.add(b);
            }
        }
        if (items.size() > 0)
        {
            BookmarkFolderDialog dlg = BookmarkFolderDialog.newInstance(items);
            dlg.setClickListener(this);
            dlg.show(getFragmentManager(), null);

        } else
            Toast.makeText(getActivity(), "No items selected", Toast.LENGTH_LONG).show();
    }
    /**
     * The path list is stored under "path", which restoreState reads when there is no saved state.
     */
    public static BookmarksFragment newInstance(ArrayList<Integer> folderPath)
    {
        Bundle args = new Bundle();
        args.putIntegerArrayList("path", folderPath);
        BookmarksFragment fragment = new BookmarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Splits on '/' after the fixed prefix; the last segment becomes the final element. For
     * example, "//bookmarks/3/0" gives [3,0]. A missing prefix throws IllegalArgumentException,
     * and an empty or non-numeric segment makes parseInt throw NumberFormatException, which is a
     * subclass of it.
     */
    public static ArrayList<Integer> parsePath(String entryName) throws java.lang.IllegalArgumentException
    {
        String prefix = "//bookmarks/";
        if (!entryName.startsWith(prefix))
            throw new IllegalArgumentException();
        entryName = entryName.substring(prefix.length());
        ArrayList<Integer> ret = new ArrayList<Integer>();
        while (true)
        {
            int ix = entryName.indexOf('/');
            if (ix < 0)
                break;
            ret.add(Integer.parseInt(entryName.substring(0, ix)));
            entryName = entryName.substring(ix + 1);
        }
        ret.add(Integer.parseInt(entryName));
        return ret;
    }

    /**
     * Saved state takes priority over arguments, so a folder restored after recreation wins over
     * the one first requested.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        bookmarks = DictionaryTree.getRoot(getActivity());
        if (savedInstanceState == null)
        {
            if ((getArguments() != null) && getArguments().containsKey("path"))
                folderPath = getArguments().getIntegerArrayList("path");
        }
        else
        {
            if (savedInstanceState.containsKey("path"))
                folderPath = savedInstanceState.getIntegerArrayList("path");
        }
        if (folderPath != null)
        {
            // Each index descends one folder level. An index not below the current count is
            // skipped, so the walk stops deepening at that step rather than failing.
            for (Integer ix : folderPath)
            {
                if (ix < bookmarks.getCount())
                    bookmarks = bookmarks.getFolder(ix);
            }
        }
        // When applyToTree reports true for this collection, the tree is reset and the host is
        // asked to show its cache index.
        if (DictionaryTree.applyToTree(bookmarks, 2, getActivity()))
        {
            DictionaryTree.reset(getActivity());
            ((MainActivity) getActivity()).showCacheIndex();
        }
    }

    /**
     * The collection on screen; it starts at the DictionaryTree root and is replaced by the nested
     * folder during restoreState.
     */
    private BookmarkCollection bookmarks;
    private void showEditDialog(int adapterPosition)
    {
        // Hands the item at that adapter position to the rename dialog.
        BookmarkRenameDialog dlg = BookmarkRenameDialog.newInstance(bookmarks.getItem(adapterPosition));

        dlg.show(getFragmentManager(), null);
    }



    /**
     * Does nothing outside selection mode; checkAll marks every position and refreshes the menu,
     * then the whole list is redrawn.
     */
    private void selectAll()
    {
        if (selectionMode == true)
        {
            adapter.checkAll();
            adapter.notifyDataSetChanged();
        }
    }

    private void setupSwipeToDelete()
    {
        // Only left swipes are allowed, and no drag directions; onMove always refuses.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
        {


            // Returns 0 for a stale holder, an item already waiting for removal, or a folder, so
            // those rows cannot be swiped.
            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
            {
                int position = viewHolder.getAdapterPosition();

                if (position != RecyclerView.NO_POSITION)
                {
                    if (!adapter.isPendingRemoval(position) && !adapter.hasSubItems(position))
                        return super.getSwipeDirs(recyclerView, viewHolder);
                }
                return 0;
            }

            // Swiping is switched off while items are being checked.
            @Override
            public boolean isItemViewSwipeEnabled()
            {
                return !selectionMode;
            }

            // The row is drawn at half opacity while dragged left and fully opaque otherwise,
            // before the default translation is applied.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive)
            {
                if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
                {
                    final View foregroundView = viewHolder.itemView;

                    if (dX < 0)
                    {
                        foregroundView.setAlpha(0.5f);
                    }
                    else
                    {
                        foregroundView.setAlpha(1.0f);
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                            actionState, isCurrentlyActive);
                }
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target)
            {
                return false;
            }

            // The swipe only schedules the removal; the row turns into its undo state until the
            // delayed runnable fires.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction)
            {
                int swipedPosition = holder.getAdapterPosition();
                adapter.scheduleRemoval(swipedPosition);

                // This leaves selection mode if it is somehow active, clearing checks and
                // redrawing.
                if (selectionMode==true)
                {
                    toggleSelectionMode();
                    adapter.notifyDataSetChanged();
                }
            }
        };

        ItemTouchHelper swipeToDeleteHelper = new ItemTouchHelper(callback);
        swipeToDeleteHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Tablets get a grid of 3 columns in landscape and 2 in portrait; other devices get a
     * single-column list.
     */
    private void setupRecyclerView()
    {
        RecyclerView.LayoutManager mng;
        if(DensityUtils.isTablet(getActivity()))
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                mng = new GridLayoutManager(getActivity(), 3);
            } else
            {
                mng = new GridLayoutManager(getActivity(), 2);
            }
        }
        else
        {
            mng = new LinearLayoutManager(getActivity());
        }
        recyclerView.setLayoutManager(mng);

        // The adapter must exist before the swipe helper and the menu code use it. Its Handler is
        // created here, on the thread running onCreateView.
        adapter = new BookmarkAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // The cast works for both branches because GridLayoutManager extends LinearLayoutManager;
        // the divider follows that manager's orientation.
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), ((LinearLayoutManager)mng).getOrientation());
        decoration.setDrawable(getResources().getDrawable(R.drawable.E));
        recyclerView.addItemDecoration(decoration);

        // Attaches the swipe-to-delete helper only after the adapter is set.
        setupSwipeToDelete();
    }
    /**
     * Handles the picker opened by showMoveDialog with request code 101; only result code 1
     * removes the checked items.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==101 && resultCode==1)
        {
            // Drops any scheduled swipe removals first, so a delayed runnable cannot remove by a
            // position that is about to shift.
            if (adapter!=null)
                adapter.cancelPending();

            ArrayList<Integer>keys = new ArrayList<Integer>(adapter.checkedItems.keySet());
            // Removing in descending index order keeps lower indexes valid. For example, with
            // positions 1 and 4 checked, 4 is removed first and then 1, so position 1 still points
            // at the same item.
            Collections.sort(keys, Collections.reverseOrder());

            for (Integer index : keys)
            {
                if (adapter.checkedItems.get(index))
                {
                    bookmarks.removeAt(index);
                }
            }
            // Persists the tree once after the batch of removals.
            DictionaryTree.saveTree(getActivity());
            if (selectionMode)
            {
                toggleSelectionMode();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds the picker as a headless fragment targeting this one with code 101.
     * commitAllowingStateLoss lets the commit go through even after state was saved.
     */
    private void showMoveDialog()
    {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment df = new FolderPickerFragment();

        df.setTargetFragment(this, 101);
        ft.add(df,FolderPickerFragment.class.getCanonicalName());
        ft.commitAllowingStateLoss();
    }


    /**
     * Called by the folder dialog opened in deleteSelected; it exits selection mode whichever
     * button was pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        toggleSelectionMode();
        adapter.notifyDataSetChanged();
    }

        @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers for options menu callbacks so onCreateOptionsMenu and onOptionsItemSelected
        // are called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the root-level instance builds the menu, and the R.id.g2 check prevents inflating
        // it a second time into a menu that already has it.
        if (!isRootLevel())
            return;

        if (menu.findItem(R.id.g2)!=null)
            return;

        inflater.inflate(R.menu.a, menu);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored order sets which sort item starts checked; with none stored, the "last" item
        // is checked.
        String sortOrder = settings.getString("favorites-sort", null);
        addItem = menu.findItem(R.id.g2);
        selectItem = menu.findItem(R.id.g3);
        cancelItem = menu.findItem(R.id.h3);
        deleteItem = menu.findItem(R.id.e2);
        sortAzItem = menu.findItem(R.id.R1);
        sortZaItem = menu.findItem(R.id.Z1);
        sortFirstItem = menu.findItem(R.id.T1);
        sortLastItem = menu.findItem(R.id.W1);
        moveItem = menu.findItem(R.id.c0);

        // This item is shown only when DictionaryTree reports something enabled, and it opens the
        // host's cache index.
        MenuItem f = menu.findItem(R.id.P2);
        f.setVisible(DictionaryTree.hasAnyEnabled(getActivity()));
        f.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                ((MainActivity)getActivity()).showCacheIndex();
                return false;
            }
        });



        // On a dark theme the titles are recoloured white through tintMenuItem; the add and move
        // items are left as they are.
        if (ThemeActivity.isDarkTheme(getActivity()))
        {
            tintMenuItem(selectItem,Color.WHITE);
            tintMenuItem(cancelItem,Color.WHITE);
            tintMenuItem(deleteItem,Color.WHITE);
            tintMenuItem(sortAzItem,Color.WHITE);
            tintMenuItem(sortZaItem,Color.WHITE);
            tintMenuItem(sortFirstItem,Color.WHITE);
            tintMenuItem(sortLastItem,Color.WHITE);
            tintMenuItem(f,Color.WHITE);

        }
        if (sortOrder!=null)
        {
            if (sortOrder.equals(SortOrder.AZ.name()))
            {
                sortAzItem.setChecked(true);
            }
            else if (sortOrder.equals(SortOrder.ZA.name()))
            {
                sortZaItem.setChecked(true);
            }
            else if (sortOrder.equals(SortOrder.First.name()))
            {
                sortFirstItem.setChecked(true);
            }
            else if (sortOrder.equals(SortOrder.Last.name()))
            {
                sortLastItem.setChecked(true);
            }
        }
        else
            sortLastItem.setChecked(true);
        // Makes visibility match the current selectionMode now that every menu field is assigned.
        updateMenuState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // restoreState must run before setupRecyclerView, because the adapter reads bookmarks as
        // soon as it is attached.
        View view = inflater.inflate(R.layout.F, container, false);
        headerImage = ((MainActivity)getActivity()).getLeftIcon();
        recyclerView = view.findViewById(R.id.J2);
        emptyView = view.findViewById(R.id.L4);
        emptyView.setText(getString(R.string.r1));
        restoreState(savedInstanceState);
        setupRecyclerView();

        // Clears focus from and hides the view with id R.id.c3 while this list is shown; onResume
        // may show it again on tablets.
        View v = getActivity().findViewById(R.id.c3);
        v.clearFocus();
        v.setVisibility(View.GONE);
        ((MainActivity)getActivity()).setHeaderVisible(true);
        ((MainActivity)getActivity()).clearToolbarMenu();
        setHasOptionsMenu(true);

        FrameLayout l = view.findViewById(R.id.v0);

        // Touching the frame leaves selection mode. Returning false lets the touch continue to its
        // normal handling.
        l.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (selectionMode)
                {
                    toggleSelectionMode();
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dismisses a popup still on screen so it does not outlive the fragment.
        if (popupHelper!=null && popupHelper.isShowing())
            popupHelper.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu actions are handled only at root level, matching onCreateOptionsMenu.
        if (!isRootLevel())
            return false;

        if (item.getItemId() == R.id.g2)
        {
            // The dialog gets the current collection, and this fragment as listener so onSaved can
            // re-sort after a save.
            BookmarkDialogFragment dlg = BookmarkDialogFragment.newInstance(bookmarks,null);

            dlg.show(getFragmentManager(), null);
            dlg.setListener(this);
            return true;
        }
        else if (item.getItemId()==R.id.c0)
        {
            deleteSelected();
            return true;
        }
        else if (item.getItemId()==R.id.g3)
        {
           toggleSelectionMode();
           adapter.notifyDataSetChanged();
           return true;
        }
        else if (item.getItemId()==R.id.h3)
        {
            selectAll();
            return true;
        }
        else if (item.getItemId()==R.id.e2)
        {
            showMoveDialog();
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each sort branch checks its item, sorts the collection in place, stores the order name
        // for applySortOrder and onCreateOptionsMenu, and redraws the list.
        if (item.getItemId()==R.id.R1)
        {
            item.setChecked(true);
            if (bookmarks!=null)
                bookmarks.sortAz();
            settings.edit().putString("favorites-sort", SortOrder.AZ.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        else if (item.getItemId()==R.id.Z1)
        {
            item.setChecked(true);
            if (bookmarks!=null)
                bookmarks.sortZa();
            settings.edit().putString("favorites-sort", SortOrder.ZA.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        else if (item.getItemId()==R.id.T1)
        {
            item.setChecked(true);
            if (bookmarks!=null)
                bookmarks.sortFirst();
            settings.edit().putString("favorites-sort", SortOrder.First.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        else if (item.getItemId()==R.id.W1)
        {
            item.setChecked(true);
            if (bookmarks!=null)
                bookmarks.sortLast();
            settings.edit().putString("favorites-sort", SortOrder.Last.name()).apply();
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes the empty view first, since the collection may have changed while the fragment
        // was stopped.
        updateEmptyState();
        // On tablets the view with id R.id.c3 and the host's search view are shown; on other
        // devices that view is hidden.
        if(DensityUtils.isTablet(getActivity()))
        {
            View v = getActivity().findViewById(R.id.c3);
            if (v != null)
                v.setVisibility(View.VISIBLE);

            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).showSearchView();
        }
        else
        {
            View v = getActivity().findViewById(R.id.c3);
            if (v != null)
                v.setVisibility(View.GONE);
        }
        prepareToolbar();
        // Paired with the unregister call in onStop, so bookmark preference changes refresh the
        // empty state only while the fragment is started.
        IxbeToApp.getBookmarkPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        // Re-applies the stored order on each resume, so changes made elsewhere show up sorted.
        applySortOrder();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the same key that restoreState checks first on recreation.
        outState.putIntegerArrayList("path", folderPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        // Stopping commits every removal still waiting for undo right away, instead of leaving
        // delayed runnables to run later.
        IxbeToApp.getBookmarkPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        if (overflowMenu != null)
            overflowMenu.dismiss();

        if (adapter!=null)
            adapter.flushPending();

        headerImage.setVisibility(View.GONE);
        super.onStop();
    }

    /**
     * Holds the views of one row from layout W; the undo button replaces the row while its removal
     * is pending.
     */
    private static class BookmarkViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout itemLayout;
        TextView titleView;
        ImageView checkIcon;
        ImageView openIcon;
        ImageView editIcon;
        Button undoButton;

        public BookmarkViewHolder(ViewGroup parent)
        {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.W, parent, false));
            itemLayout = itemView.findViewById(R.id.N2);
            titleView = itemView.findViewById(R.id.q5);
            checkIcon = itemView.findViewById(R.id.g3);
            openIcon = itemView.findViewById(R.id.W0);
            editIcon = itemView.findViewById(R.id.Z0);
            undoButton = itemView.findViewById(R.id.G);
        }
    }

    /**
     * The host receives names near the opened entry, the index of the opened one within them, and
     * its full path.
     */
    public interface OnEntryOpenedListener
    {
        void onEntryOpened(ArrayList<String> words, int idx, String fullPath);
    }

    /**
     * Registered only while in selection mode, so a back press leaves selection instead of
     * navigating. toggleSelectionMode already clears the checks and updates the menu.
     */
    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            if (selectionMode)
            {
                toggleSelectionMode();
                adapter.checkedItems.clear();
                adapter.notifyDataSetChanged();
                updateMenuState();
            }
        }
    };

    /**
     * Kept as a field so the same instance can be unregistered in onStop.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            updateEmptyState();
        }
    };
    /**
     * Swaps between the list and the empty message, then redraws the list in both cases.
     */
    private void updateEmptyState()
    {
        if (isEmpty())
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }
    /**
     * Add, select and the four sort items show outside selection mode. The cancel item shows only
     * inside it, and delete and move need at least one true value in checkedItems. For example,
     * with one item checked and then unchecked, the entry stays as false and both stay hidden.
     */
    private void updateMenuState()
    {
        addItem.setVisible(!selectionMode);
        selectItem.setVisible(!selectionMode);
        cancelItem.setVisible(selectionMode);
        boolean showDelete = false;
        for (HashMap.Entry<Integer, Boolean> entry : adapter.checkedItems.entrySet())
        {
           if (entry.getValue() == true)
           {
               showDelete = true;
               break;
           }
        }
        deleteItem.setVisible(selectionMode && showDelete);
        moveItem.setVisible(selectionMode && showDelete);
        sortAzItem.setVisible(!selectionMode);
        sortZaItem.setVisible(!selectionMode);
        sortFirstItem.setVisible(!selectionMode);
        sortLastItem.setVisible(!selectionMode);
    }
    /**
     * A missing collection counts as empty, like one with zero entries.
     */
    public boolean isEmpty()
    {
        return (bookmarks == null || bookmarks.getCount() == 0);
    }

    /**
     * An entry with no name is passed to the host as a path string built by buildItemPath. A named
     * entry opens with its neighbours, at most 35 on each side; for example, position 50 of 60
     * gives a window from 15 to 59.
     */
    protected void openItem(int position)
    {
        IxbeToApp.FragmentCallback host = (IxbeToApp.FragmentCallback) getActivity();

        String name = bookmarks.getEntryName(position);
        if (name == null)
        {
            String path = buildItemPath(position);
            host.onFragmentResult(this, path);
        }
        else
        {
            ArrayList<String> nameStrings = new ArrayList<String>();
            int startPosition = Math.max(0, position - 35);
            int endPosition = Math.min(bookmarks.getCount() - 1, position + 35);
            int idx = 0;
            for (int ix = startPosition; ix <= endPosition; ix++)
            {
                // If any entry in the window passes DictionaryTree.isEnabled, the host shows its
                // cache index instead and nothing is opened.
                if (DictionaryTree.isEnabled(getContext(), bookmarks.getItem(ix)))
                {
                    ((MainActivity) getActivity()).showCacheIndex();
                    return;
                }
                String nm = bookmarks.getEntryName(ix);
                if (nm != null)
                {
                    nameStrings.add(nm);
                    // The index is taken from the last name in the window equal to the opened one,
                    // counting only entries that have a name.
                    if (nm.equals(name))
                        idx = nameStrings.size() - 1;
                }
            }
            if (getActivity() instanceof BookmarksFragment.OnEntryOpenedListener)
            {
                ((BookmarksFragment.OnEntryOpenedListener) getActivity()).onEntryOpened(nameStrings, idx, bookmarks.getFullPath(position));
            }
        }
    }

    /**
     * Hides the host's search panel and content container, shows its header, and sets the title
     * from the current folder.
     */
    protected void prepareToolbar()
    {
        ((MainActivity)getActivity()).hideSearchPanel();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity)getActivity()).getContentContainer().setVisibility(View.GONE);
        ((MainActivity)getActivity()).setLayoutRightMargin(0);
        ((MainActivity)getActivity()).setHeaderVisible(true);
        if (bookmarks!=null)
            ((MainActivity)getActivity()).setTitle(bookmarks.getTitle());
        headerImage.setVisibility(View.GONE);
        ((MainActivity)getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity)getActivity()).getHeaderView().setVisibility(View.VISIBLE);
    }

    /**
     * Sorts in place according to the stored order name; an unknown or missing name leaves the
     * order unchanged.
     */
    private void applySortOrder()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sortOrder = settings.getString("favorites-sort", null);
        if (sortOrder != null)
        {
            if (bookmarks!=null)
            {
                if (sortOrder.equals(SortOrder.AZ.name()))
                {
                    bookmarks.sortAz();
                }
                else if (sortOrder.equals(SortOrder.ZA.name()))
                {
                    bookmarks.sortZa();
                }
                else if (sortOrder.equals(SortOrder.First.name()))
                {
                    bookmarks.sortFirst();
                }
                else if (sortOrder.equals(SortOrder.Last.name()))
                {
                    bookmarks.sortLast();
                }
            }
        }
    }
    /**
     * Called after the bookmark dialog saves, so a newly added entry is placed according to the
     * stored order.
     */
    @Override
    public void onSaved()
    {
        applySortOrder();
    }

    /**
     * Adapter for the shared bookmarks collection. Checked state is kept by position, and pending
     * removals are kept by entry name, so entries with the same name share one pending state.
     */
    private class BookmarkAdapter extends RecyclerView.Adapter
    {

        /**
         * Maps an entry name to its delayed removal so undo can cancel that exact runnable.
         */
        private HashMap<String, Runnable> pendingRemovals = new HashMap<>();
        private Handler handler = new Handler();
        /**
         * Names waiting for removal; binding and swipe checks consult this list.
         */
        private List<String> pendingNames = new ArrayList<>();
        public HashMap<Integer, Boolean> checkedItems = new HashMap<Integer, Boolean>();

        public BookmarkAdapter()
        {

        }
        /**
         * An item counts as a folder when getFolder returns non-null for it; folders cannot be
         * swiped and show open and edit icons.
         */
        private boolean hasSubItems(int position)
        {
            return (bookmarks.getFolder(position) != null);
        }

        /**
         * Listeners read getAdapterPosition when they fire, not the position at bind time, so they
         * follow the row after other rows move.
         */
        private void bindListeners(BookmarkViewHolder holder)
        {
            holder.openIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openItem(holder.getAdapterPosition());
                }
            });
            holder.itemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // In selection mode a click flips the check for this position, redraws, and
                    // updates the menu; otherwise it opens the item.
                    if (selectionMode)
                    {

                        Boolean checked = checkedItems.get(holder.getAdapterPosition());
                        if (checked==null || !checked)
                        {
                            checked=true;
                        }
                        else
                            checked=false;
                        checkedItems.put(holder.getAdapterPosition(), checked);
                        notifyDataSetChanged();
                        updateMenuState();
                    }
                    else
                    {
                        openItem(holder.getAdapterPosition());
                    }
                }
            });


            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {

                    // A long press toggles selection mode. Entering it checks the pressed row;
                    // leaving it clears all checks.
                    toggleSelectionMode();
                    if (selectionMode)
                    {

                        Boolean checked = checkedItems.get(holder.getAdapterPosition());
                        if (checked==null || !checked)
                        {
                            checked=true;
                        }
                        else
                            checked=false;
                        checkedItems.put(holder.getAdapterPosition(), checked);
                    }
                    else
                        checkedItems.clear();
                    notifyDataSetChanged();
                    updateMenuState();
                    // Returning true consumes the long press, so the normal click handler does not
                    // also receive the touch after it.
                    return true;
                }
            });

            holder.editIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showEditDialog(holder.getAdapterPosition());
                }
            });


            holder.undoButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The undo key is the entry name, as scheduleRemoval keys pendingRemovals.
                    String key = bookmarks.getEntryName(holder.getAdapterPosition());
                    Runnable pendingRemovalRunnable = pendingRemovals.get(key);
                    if (pendingRemovalRunnable != null)
                    {
                        pendingRemovals.remove(key);
                        handler.removeCallbacks(pendingRemovalRunnable);
                    }
                    // The name is dropped from the pending list even when no runnable was found,
                    // then the row redraws as a normal entry.
                    pendingNames.remove(key);
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }
        /**
         * Cancels every posted runnable and forgets the pending names, so nothing scheduled is
         * removed later; the entries stay in the collection.
         */
        public void cancelPending()
        {
            if (handler != null)
            {
                handler.removeCallbacksAndMessages(null);
            }
            if (pendingNames != null)
                pendingNames.clear();
        }
        /**
         * Cancels the timers and then removes each pending entry at once. The loop ends because
         * removeItem drops the entry's name from pendingNames.
         */
        public void flushPending()
        {
            if (pendingNames != null)
            {
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                while (pendingNames.size() > 0)
                {
                    String name = pendingNames.get(0);
                    int idx = bookmarks.indexOf(name);
                    removeItem(idx);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            if (bookmarks == null)
                return 0;
            return bookmarks.getCount();
        }


        /**
         * Compared by name, so with two entries of the same name, swiping one makes both report as
         * pending.
         */
        public boolean isPendingRemoval(int position)
        {
            String name = bookmarks.getEntryName(position);
            return pendingNames.contains(name);
        }

        /**
         * A name already pending is ignored. Otherwise removal runs after 3000 ms unless undone,
         * and the row is redrawn in its undo state.
         */
        public void scheduleRemoval(int position)
        {
            final String name = bookmarks.getEntryName(position);
            if (!pendingNames.contains(name))
            {
                pendingNames.add(name);

                Runnable pendingRemovalRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The index is looked up again by name when the runnable fires, since
                        // sorting or other removals may have moved the entry during the delay.
                        int position = bookmarks.indexOf(name);
                        removeItem(position);

                        if (overflowMenu!=null)
                            overflowMenu.dismiss();
                        if (popupHelper!=null)
                            popupHelper.dismiss();
                    }
                };

                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingRemovals.put(name, pendingRemovalRunnable);
                notifyItemChanged(position);
            }
        }

        /**
         * Drops the name from the pending list, removes the entry, saves the tree, then notifies
         * the removal and refreshes the empty state.
         */
        public void removeItem(int position)
        {
            String s = bookmarks.getEntryName(position);
            if (pendingNames.contains(s))
            {
                pendingNames.remove(s);
            }

            bookmarks.removeAt(position);
            DictionaryTree.saveTree(getActivity());
            notifyItemRemoved(position);
            updateEmptyState();
        }


        /**
         * Marks positions 0 to getItemCount minus 1 as checked and updates the menu; callers
         * redraw the list.
         */
        public void checkAll()
        {
            for (int position=0;position<getItemCount();position++)
            {
                checkedItems.put(position,true);
            }
            updateMenuState();
        }
        /**
         * Each bind sets every view's visibility, background and colour, and rebinds the
         * listeners, so reused holders keep nothing from their previous item.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            BookmarkViewHolder viewHolder = (BookmarkViewHolder) holder;
            boolean checkVisible=false;
            String theText = bookmarks.getDisplayText(position);

            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(Html.fromHtml(theText));
            Boolean checked = checkedItems.get(viewHolder.getAdapterPosition());
            if (checked != null && checked)
            {
                checkVisible=true;
            }

            // Check icons appear only in selection mode; the drawable shows checked or unchecked
            // from checkedItems.
            viewHolder.checkIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            if (checkVisible)
                viewHolder.checkIcon.setBackground(ThemeUtils.getCheckedDrawable(getActivity()));
            else
                viewHolder.checkIcon.setBackground(ThemeUtils.getUncheckedDrawable(getActivity()));
            viewHolder.itemLayout.setBackground(ThemeUtils.getAttrDrawable(getActivity(), R.attr.j));
            viewHolder.editIcon.setBackground(ThemeUtils.getAttrDrawable(getActivity(), R.attr.j));
            // Folders never show the undo button; plain entries show it instead of the row while
            // their name is pending.
            if (hasSubItems(position))
            {
                viewHolder.itemLayout.setVisibility(View.VISIBLE);
                viewHolder.undoButton.setVisibility(View.GONE);
                viewHolder.openIcon.setVisibility(View.VISIBLE);
                viewHolder.editIcon.setVisibility(View.VISIBLE);
                viewHolder.titleView.setTextColor(ThemeUtils.getFolderTextColor(getActivity()));
            }
            else
            {
                viewHolder.openIcon.setVisibility(View.GONE);
                final String name = bookmarks.getEntryName(holder.getAdapterPosition());
                if (pendingNames.contains(name))
                {
                    viewHolder.itemLayout.setVisibility(View.GONE);
                    viewHolder.undoButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.undoButton.setVisibility(View.GONE);
                    viewHolder.undoButton.setOnClickListener(null);
                    viewHolder.itemLayout.setVisibility(View.VISIBLE);
                    // Non-pending entries are retyped through SpanUtils at the smaller size,
                    // replacing the HTML text set above.
                    SpanUtils.setText(viewHolder.titleView, theText, SpanUtils.TextSize.Smaller);
                    viewHolder.titleView.setTextColor(ThemeActivity.resolveThemeAttr(getActivity(), R.attr.J));
                }
            }
            bindListeners(viewHolder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new BookmarkViewHolder(parent);
        }
    }
}
