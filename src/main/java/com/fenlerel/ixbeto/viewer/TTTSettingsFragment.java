/*
 * Settings screen for the TTT feature: on/off, circle visibility and prompt type, each stored
 * through SearchPrefs. One onPreferenceChange handles all three keys. onResume reloads the
 * switches from SearchPrefs and restyles the hosting MainActivity, which the host must be. On SDK
 * 29 and up the circle switch is shown, enabled only while TTT is on, and the prompt type is
 * removed. Below 29 it is the reverse: the circle switch is removed and the prompt type stays.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.device2.DensityUtils;
import app.metrics.PremiumCardTracker;
import app.ui.PreferenceListFragment;
import app.ui.ThemeActivity;
import dict.search.SearchPrefs;
import com.fenlerel.ixbeto.viewer.views.MSSwitchPreference;

public class TTTSettingsFragment extends PreferenceListFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Enabling on SDK 29+ without overlay permission stores nothing. It opens MainActivity with
     * the SHOW_LOOKUP action, sets SearchPrefs' need-refresh flag and returns, skipping the
     * service update and the log. Example: SDK 30, value true and no permission takes that path.
     * Value false always goes on to save, call IxbeToApp.updateTttService and log.
     */
    public static void setTttEnabled(Context context, boolean value) {
        if (Build.VERSION.SDK_INT >= 29 && value && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent("com.fenlerel.ixbeto.intent.action.SHOW_LOOKUP", null, context, MainActivity.class);
            context.startActivity(intent);
            SearchPrefs.setNeedRefresh(context, true);
            return;
        }

        SearchPrefs.setEnabled(context, value);
        IxbeToApp.updateTttService(context);
        if (value) {
            PremiumCardTracker.logEvent(context, "TTT_Settings_Enabled");
        } else {
            PremiumCardTracker.logEvent(context, "TTT_Settings_Disabled");
        }
    }

    public static TTTSettingsFragment newInstance() {
        Bundle arguments = new Bundle();
        TTTSettingsFragment fragment = new TTTSettingsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object value) {
        // Values arrive as Objects, so switch values go through toString and Boolean.valueOf;
        // returning true for every key lets the preference accept the change.
        switch (pref.getKey()) {
            case "ttt_translate_switch":
                boolean boolVal = Boolean.valueOf(value.toString());
                // The circle switch is enabled or disabled before the setting is saved.
                updateCircleSwitch(boolVal);
                setTttEnabled(getActivity(), boolVal);
                break;
            case "ttt_circle_switch":
                SearchPrefs.setCircleVisible(getActivity(), Boolean.valueOf(value.toString()));
                break;
            case "ttt_prompt_type":
                onPromptTypeChanged(pref, value);
                break;
        }
        return true;
    }

    private void onPromptTypeChanged(final Preference pref, final Object value) {
        String promptType = value.toString();
        SearchPrefs.setPromptType(getActivity(), promptType);
        PremiumCardTracker.logEvent(getActivity(), "TTT_Settings_Prompt_Type_Changed");
    }

    /**
     * Every line casts the host to MainActivity: it hides the search panel, search view and
     * content, shows the header with this screen's title, and sets an 88 dp right margin converted
     * to pixels.
     */
    protected void updateActivityUi() {
        ((MainActivity) getActivity()).hideSearchPanel();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).getContentContainer().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setLayoutRightMargin((int) DensityUtils.dpToPx(88.0f));
        ((MainActivity) getActivity()).setHeaderVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.f2));
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getHeaderView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.d);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).clearToolbarMenu();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActivityUi();
        initTranslateSwitch();
        initPromptType();
        // Dark theme: black list background with colored 3 px dividers.
        if (ThemeActivity.isDarkTheme(getActivity())) {
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.i)));
            getListView().setDividerHeight(3);
        }
    }

    private void initTranslateSwitch() {
        Preference pref = findPreference("ttt_translate_switch");
        // Only an MSSwitchPreference is set up; any other type leaves the switch untouched.
        if (pref instanceof MSSwitchPreference) {
            SwitchPreference switchPref = (MSSwitchPreference) pref;
            switchPref.setOnPreferenceChangeListener(this);
            // The stored value is shown, but forced off on SDK 29+ without overlay permission;
            // setChecked does not call the change listener, so nothing is saved here.
            switchPref.setChecked(SearchPrefs.isEnabled(getActivity()));
            if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(getActivity())) {
                switchPref.setChecked(false);
            }
            // The circle switch follows the state just shown.
            updateCircleSwitch(switchPref.isChecked());
        }
    }

    private void initPromptType() {
        ListPreference promptType = (ListPreference) findPreference("ttt_prompt_type");
        // On SDK 29+ the prompt type is removed from the screen, but the held reference still gets
        // its value and listener below.
        if (Build.VERSION.SDK_INT >= 29 && promptType != null) {
            getPreferenceScreen().removePreference(promptType);
        }
        if (promptType != null) {
            promptType.setValue(SearchPrefs.getPromptType(getActivity()));
            promptType.setOnPreferenceChangeListener(this);
        }
    }

    private void updateCircleSwitch(final boolean enabled) {
        Preference pref = findPreference("ttt_circle_switch");
        // Below 29 the circle switch is removed; on later calls findPreference returns null and
        // the guard skips the removal.
        if (Build.VERSION.SDK_INT < 29) {
            if (getPreferenceScreen() != null && pref != null) {
                getPreferenceScreen().removePreference(pref);
            }
        } else if (pref instanceof MSSwitchPreference) {
            SwitchPreference switchPref = (MSSwitchPreference) pref;
            switchPref.setChecked(SearchPrefs.isCircleVisible(getActivity()));
            switchPref.setEnabled(enabled);
            switchPref.setOnPreferenceChangeListener(this);
        }
    }
}
