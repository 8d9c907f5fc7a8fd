/*
 * Shows the drawer's settings list inside MainActivity and connects each entry to an action on
 * that activity. onCreate inflates the preference XML through the PreferenceListFragment base.
 * onResume runs on every return to the fragment: it reshapes the host activity's chrome, attaches
 * click handlers to the help, beta, invite and about entries, listens for theme changes, and
 * darkens the list under the dark theme. The click handlers cast getActivity() to MainActivity,
 * while a theme change casts it to ThemeActivity, so the host must be both.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;

import app.device2.DensityUtils;
import app.purchase.ShareUtils;
import config.AppConfig;

public class DrawerSettingsFragment extends PreferenceListFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Tapping the about entry opens MainActivity's about dialog; returning true reports the click
     * as consumed.
     */
    private void setupAboutPreference() {
        Preference pref = findPreference("drawer_about");

        pref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ((MainActivity) getActivity()).showAboutDialog();
                        return true;
                    }
                });
    }

    /**
     * Same pattern as the about entry, but the tap routes to MainActivity.openHelp.
     */
    private void setupHelpPreference() {
        Preference pref = findPreference("drawer_help");

        pref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ((MainActivity) getActivity()).openHelp();
                        return true;
                    }
                });
    }

    /**
     * The tap hands the current activity to ShareUtils.shareApp instead of calling into
     * MainActivity.
     */
    private void setupInvitePreference() {
        Preference pref = findPreference("invite_friends");

        pref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ShareUtils.shareApp(getActivity());
                        return true;
                    }
                });
    }

    private void setupBetaPreference() {
        Preference pref = findPreference("drawer_join_our_beta_testing_group");
        // Unlike the other setup methods, this one returns when the entry is absent, as it is once
        // an earlier onResume has removed it from the screen below.
        if (pref == null) return;

        pref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ((MainActivity) getActivity()).openWebsite();
                        return true;
                    }
                });

        // Beta testing group should appear only where it is enabled
        if (!AppConfig.isBetaGroupEnabled(getActivity())) {
            // Removal runs after the listener is attached, and on later resumes findPreference no
            // longer finds the entry, so the early return above applies.
            getPreferenceScreen().removePreference(pref);
        }
    }

    // ---------------------------------------------------------------------------------
    // Settings config inside main activity
    // ---------------------------------------------------------------------------------
    protected void configureMainActivity() {
        ((MainActivity) getActivity()).hideSearchPanel();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).getContentContainer().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setLayoutRightMargin((int) DensityUtils.dpToPx(88.0F));
        ((MainActivity) getActivity()).setHeaderVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.c0));
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getHeaderView().setVisibility(View.VISIBLE);
    }

    /** Rebinds the settings list once a dictionary download starts. */
    public void refreshDownloadState() {
        // invalidateViews redraws every visible row, so rows that show download state are rebuilt
        // without reinflating the preferences.
        if (getListView() != null)
            getListView().invalidateViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first, because the base class creates its PreferenceManager
        // there and addPreferencesFromResource throws RuntimeException without it.
        super.onCreate(savedInstanceState);

        // load and bind preferences
        addPreferencesFromResource(R.xml.b);
        // The fragment contributes no options menu items of its own.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).clearToolbarMenu();
        // The host toolbar's menu is emptied before the base class builds the list view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the header, title and hidden search and content views are
        // restored whenever the user comes back to this screen.
        configureMainActivity();

        setupHelpPreference();
        setupBetaPreference();
        setupInvitePreference();
        setupAboutPreference();
        // A change listener is called before the new value is stored, so onPreferenceChange sees
        // each theme choice first.
        findPreference("theme").setOnPreferenceChangeListener(this);

        // Only the dark theme is adjusted: black list background, divider colour from R.color.i,
        // and a divider height of 3 pixels.
        if (ThemeActivity.isDarkTheme(getActivity())) {
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.i)));
            getListView().setDividerHeight(3);
        }
    }

    /**
     * applyTheme receives the raw new value before the framework persists it, because the
     * framework stores the value only after this method returns true.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepts every change; no validation happens here. A new theme applies at once.
        if ("theme".equals(preference.getKey()))
            ((ThemeActivity) getActivity()).applyTheme((String) newValue, true);
        return true;
    }
}
