/*
 * List adapter for the drawer menu that fills its rows from SearchManager state and app edition
 * checks and draws them with theme colours and icons. rebuildItems replaces the list in a fixed
 * order, from the account row down to support and about, and then notifies the list view. Rows are
 * told apart by numeric ids, which getItemId returns and ThemeUtils.getMenuIcon maps to icons. The
 * context must be an Activity, because colours and icons are read through casts to Activity.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.ixbeto.notifications.Notificator;

import app.dictionary.config.SearchManager;
import ui.theme.ThemeUtils;
import app.ui.ThemeActivity;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private Context context;
    private List<ListEntry> items;
    private int selectedIndex;
    /**
     * Title of the account row (id 104); getView uses it in place of the entry's own title.
     */
    private String statusTitle;

    public MenuAdapter(Context context, List<ListEntry> items) {
        this.items = items;
        this.context = context;
    }

    private void addRecentItem(SearchManager searchManager) {
        String recentCaption = searchManager.getRecentTitle();
        if (recentCaption == null) {
            // Falls back to a fixed resource string when SearchManager has no recent title.
            recentCaption = getText(R.string.X);
        }
        items.add(new MenuEntry(recentCaption, 0, 101));
    }

    private void addShareItem() {
        items.add(new MenuEntry(getText(R.string.Y), 0, 202));
    }

    private void addAccountItem(SearchManager searchManager) {
        if (IxbeToApp.isUpgradeNeeded(context)) {
            // Later checks override earlier ones, so the title priority runs isPlusEdition, then
            // isWordNetEdition, then isFreemiumEdition, then isUpgraded, then the default. No row
            // is added unless an upgrade is needed.
            statusTitle = getText(R.string.Z);

            if (searchManager.isUpgraded()) {
                statusTitle = getText(R.string.a0);
            }

            if (IxbeToApp.isFreemiumEdition(context)) {
                statusTitle = getText(R.string.O0);
            }

            if (IxbeToApp.isWordNetEdition(context)) {
                statusTitle = getText(R.string.a0);
            }

            if (IxbeToApp.isPlusEdition(context)) {
                statusTitle = getText(R.string.M0);
            }

            items.add(new MenuEntry(statusTitle, 0, 104));
        }
    }

    private void addAboutItem() {
        items.add(new MenuEntry(getText(R.string.b0), 0, 504));
    }

    private void addSettingsItem() {
        items.add(new MenuEntry(getText(R.string.c0), 0, 100));
    }

    private void addLanguageItem() {
        items.add(new MenuEntry(getText(R.string.d0), 0, 201));
    }

    private void addDividerItem() {
        // An empty header with id 0 serves as the divider before the footer rows.
        items.add(new HeaderEntry("", 0));
    }

    private void addSupportItem() {
        items.add(new MenuEntry(getText(R.string.e0), 0, 501));
    }

    private void addDownloadsItem(SearchManager searchManager) {
        if (searchManager.hasDownloads()) {
            items.add(new MenuEntry(getText(R.string.W), 0, 102));
        }
    }

    private void addThemeItem() {
        items.add(new MenuEntry(getText(R.string.f0), 0, 301));
    }

    private void addFooterItems() {
        addSupportItem();
        addAboutItem();
    }

    private boolean shouldShowHint(int position, View view) {
        // True only for the first row, and only when the promo and the theme hint are both on.
        return position == 0 && Notificator.shouldShowPromo(view.getContext()) && ThemeActivity.isHintEnabled(view.getContext());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the entry's action id, not its position.
        return ((ListEntry) getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ListEntry listEntry = (ListEntry) getItem(position);
        int layoutId = R.layout.z;
        String title = listEntry.getTitle();

        switch (listEntry.getType()) {
            case TYPE_ITEM:
                // The account row always takes the current statusTitle.
                if (listEntry.getId() == 104) {
                    title = statusTitle;
                }
                break;
            case TYPE_HEADER:
                layoutId = R.layout.A;
                break;
        }

        // A fresh view is inflated on every call and convertView is not reused, so item and header
        // layouts never get mixed.
        convertView = inflater.inflate(layoutId, parent, false);

        if (listEntry.getType().equals(ListEntry.ItemType.TYPE_HEADER)) {
            // Header rows can't be focused or clicked, so dividers take no taps.
            convertView.setEnabled(false);
            convertView.setFocusable(false);
            convertView.setClickable(false);
        } else {
            TextView titleText = convertView.findViewById(R.id.p0);
            TextView hint = convertView.findViewById(R.id.q4);
            ImageView iconView = convertView.findViewById(R.id.n0);

            if (titleText != null) {
                titleText.setText(title);

                // The first row is drawn bold; that is the account row when it is present.
                if (position == 0) {
                    titleText.setTypeface(null, Typeface.BOLD);
                }

                // Colours are set on every row except row 0 while a promo is due and the hint is
                // off; in that case the row keeps the layout's default colour.
                if (position != 0 || !Notificator.shouldShowPromo(convertView.getContext()) || shouldShowHint(position, convertView)) {
                    if (position == getSelectedIndex()) {
                        titleText.setTextColor(ThemeUtils.getSelectedTextColor((Activity) context));

                        if (iconView != null) {
                            iconView.setSelected(true);
                        }
                    } else {
                        titleText.setTextColor(ThemeUtils.getTextColor((Activity) context));

                        if (iconView != null) {
                            iconView.setSelected(false);
                        }
                    }
                }
            }

            if (iconView != null) {
                iconView.setImageDrawable(ThemeUtils.getMenuIcon((Activity) context, listEntry.getId()));
            }
        }

        return convertView;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getText(int resId) {
        return context.getString(resId);
    }

    /**
     * Builds a new list instead of clearing the old one, so a list passed to the two-argument
     * constructor stops being the adapter's list after this call.
     */
    public void rebuildItems() {
        SearchManager searchManager = SearchManager.getInstance(context);

        items = new ArrayList<>();
        addAccountItem(searchManager);
        addSettingsItem();
        addRecentItem(searchManager);
        addDownloadsItem(searchManager);
        addShareItem();
        addLanguageItem();
        addThemeItem();
        addDividerItem();
        addFooterItems();
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Starts from an empty list and fills it at once; the two-argument constructor keeps the given
     * list as it is.
     */
    public MenuAdapter(Context context) {
        this(context, new ArrayList<>());
        rebuildItems();
    }
}
