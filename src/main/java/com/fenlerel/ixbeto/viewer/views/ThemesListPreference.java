/*
 * Shows the theme choices as a dialog list with a colour swatch and a radio button per row instead
 * of the stock ListPreference list. When BoolFlags.hasExtraThemes is false, two entry values named
 * by string resources are dropped before the dialog opens. onPrepareDialogBuilder copies the final
 * entry values into themeValues and reads the stored "theme" value, and ThemeAdapter builds its
 * rows from both. A tap on a row or its radio button writes the value straight to the default
 * SharedPreferences, notifies the change listener and closes the dialog.
 */
package com.fenlerel.ixbeto.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlerel.ixbeto.viewer.R;

import app.ui.ThemeActivity;
import helpers.BoolFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ThemesListPreference extends ListPreference {

    private int titleColor;
    private int summaryColor;

    private CharSequence[] themeValues;
    private SharedPreferences prefs;
    /**
     * One editor, taken in the constructor and reused for every selection; commit writes
     * synchronously.
     */
    private SharedPreferences.Editor prefsEditor;
    private ThemeAdapter themeAdapter;
    private LayoutInflater inflater;
    private Context context;

    public ThemesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefsEditor = prefs.edit();
        // Text colours are resolved once from theme attributes and used by getView for an enabled
        // preference.
        titleColor = ThemeActivity
                .resolveThemeAttr(context, R.attr.L);
        summaryColor = ThemeActivity.resolveThemeAttr(context,
                R.attr.K);
    }

    private int getThemeColor(int index) {
        int color = 0;
        // With extra themes, positions 1 to 5 each have a colour and any other index yields 0;
        // without them the array covers positions 0 to 3, matching the shorter filtered list.
        if (BoolFlags.hasExtraThemes(context)) {
            switch (index) {
                case 1:
                    color = R.color.e;
                    break;
                case 2:
                    color = R.color.b;
                    break;
                case 3:
                    color = R.color.a;
                    break;
                case 4:
                    color = R.color.g;
                    break;
                case 5:
                    color = R.color.k;
                    break;
                default:
                    break;
            }
        } else {
            final int[] colors = new int[]{
                    R.color.b,
                    R.color.a,
                    R.color.g,
                    R.color.k
            };
            color = colors[index];
        }
        return color;
    }

    /**
     * Maps the current theme name onto the swatch positions of the extra-theme list, e.g. "orange"
     * gives 4; any other name gives -1.
     */
    private static int getThemeIndex(Context context) {
        int index = -1;
        String theme = ThemeActivity.getThemeName(context);
        switch (theme) {
            case "blue-light":
                index = 3;
                break;
            case "blue-dark":
                index = 2;
                break;
            case "orange":
                index = 4;
                break;
            case "red":
                index = 5;
                break;
            default:
                break;

        }
        return index;
    }

    private void filterEntryValues() {
        // Works on a copy, then replaces the preference's entry values with the filtered array;
        // filtering again when the dialog reopens finds nothing more to remove.
        CharSequence[] entryValues = Arrays.copyOf(getEntryValues(), getEntryValues().length);
        if (!BoolFlags.hasExtraThemes(context)) {
            ArrayList<CharSequence> filteredEntryValues = new ArrayList<>();
            for (int i = 0; i < entryValues.length; i++) {
                CharSequence entryValueID = entryValues[i];
                if (!context.getString(R.string.Z1).equals(entryValueID)
                        && !context.getString(R.string.Y1).equals(entryValueID))
                    filteredEntryValues.add(entryValueID);
            }
            setEntryValues(filteredEntryValues.toArray(new CharSequence[filteredEntryValues.size()]));
        }
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);
        TextView title = view.findViewById(android.R.id.title);
        TextView summary = view.findViewById(android.R.id.summary);
        // A disabled preference draws title and summary in the background colour, so the text does
        // not show.
        title.setTextColor(
                isEnabled() ? titleColor : ThemeActivity
                        .getBackgroundColor(getContext()));
        summary.setTextColor(
                isEnabled() ? summaryColor : ThemeActivity
                        .getBackgroundColor(getContext()));

        return view;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        filterEntryValues();
        // The adapter reads themeValues for its count and in each row's click handlers, so it must
        // be set before the adapter is created.
        themeValues = Arrays.copyOf(getEntryValues(), getEntryValues().length);

        // Read fresh on every dialog so the radio buttons reflect the last stored choice.
        String theme = PreferenceManager.getDefaultSharedPreferences(this.context).getString("theme", null);

        themeAdapter = new ThemeAdapter(this.context, theme);

        // The list's own click listener does nothing; each row sets its own click listeners in
        // ThemeAdapter.getView.
        builder.setAdapter(themeAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        // Don't show the button
        builder.setPositiveButton(null, null);
    }

    /**
     * Child views of one row, kept in the row's tag so recycled rows skip the lookups.
     */
    private static class ViewHolder {
        ImageView icon;
        RadioButton radio;
        TextView title;
    }

    private class ThemeAdapter extends BaseAdapter {

        private Context context;
        /**
         * Every radio button handed out so far, keyed by position, so one click can uncheck all
         * the others.
         */
        private HashMap<Integer, RadioButton> radioButtons;
        private String selectedTheme;

        public ThemeAdapter(Context context, String selectedTheme) {
            super();
            this.context = context;
            this.selectedTheme = selectedTheme;
            radioButtons = new HashMap<Integer, RadioButton>();
        }

        public int getCount() {
            return themeValues.length;
        }

        public Object getItem(int position) {
            // Items are identified by position only; the values live in themeValues.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            ViewHolder holder;

            // A fresh row is inflated and its children looked up; a recycled row reuses the holder
            // stored in its tag at the end of this method.
            if (convertView == null) {
                view = inflater.inflate(R.layout.s0, parent, false);

                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.d1);
                holder.radio = view.findViewById(R.id.G2);
                holder.title = view.findViewById(R.id.v3);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final String themeValue = themeValues[position].toString();

            holder.radio.setId(position);
            radioButtons.put(position, holder.radio);

            // Without a stored theme the radio states are left as they are.
            if (!TextUtils.isEmpty(selectedTheme)) {
                if (selectedTheme.equals(themeValue))
                    holder.radio.setChecked(true);
                else
                    holder.radio.setChecked(false);
            }

            holder.radio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String value = themeValues[position].toString();
                    // The value is saved before callChangeListener, and the listener's answer is
                    // not checked, so the choice is stored either way.
                    prefsEditor.putString("theme", value);
                    prefsEditor.commit();

                    // Leaves only the clicked position checked among the buttons in the map.
                    for (Map.Entry<Integer, RadioButton> entry : radioButtons.entrySet()) {
                        int key = (Integer) entry.getKey();
                        RadioButton button = (RadioButton) entry.getValue();
                        if (key != position)
                            button.setChecked(false);
                        else
                            button.setChecked(true);
                    }

                    callChangeListener(value);

                    getDialog().dismiss();
                }
            });

            // With extra themes, the first entry shows the color of the current theme
            if (BoolFlags.hasExtraThemes(context)) {
                // Row 0 shows the dark colour under a dark theme and otherwise the swatch of the
                // current named theme; other rows use their own position.
                if (position != 0)
                    holder.icon.setImageResource(getThemeColor(position));
                else {
                    if (ThemeActivity.isDarkTheme(context))
                        holder.icon.setImageResource(R.color.e);
                    else
                        holder.icon.setImageResource(getThemeColor(getThemeIndex(context)));
                }
            } else
                holder.icon.setImageResource(getThemeColor(position));

            // Only the first two rows get a label, and only with extra themes; every other row
            // gets an empty title.
            if (position == 1 && BoolFlags.hasExtraThemes(ThemesListPreference.this.context))
                holder.title.setText(context.getString(R.string.o1));
            else if (position == 0 && BoolFlags.hasExtraThemes(ThemesListPreference.this.context))
                holder.title.setText(context.getString(R.string.theme_automatic));
            else
                holder.title.setText("");

            // A click anywhere on the row does what the radio button does, minus updating the
            // radio states, since the dialog closes right away.
            view.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String value = themeValues[position].toString();
                    prefsEditor.putString("theme", value);
                    prefsEditor.commit();

                    callChangeListener(value);

                    getDialog().dismiss();
                }
            });

            view.setTag(holder);

            return view;
        }
    }

}
