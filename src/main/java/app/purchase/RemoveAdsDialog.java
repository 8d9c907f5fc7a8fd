/*
 * Asks the user whether to remove ads or keep them, records under "choice" in the default
 * SharedPreferences that the question was answered, and logs which way the user went. The remove
 * button logs an event once per dialog instance, hands off to MainActivity.startBuyFlow when that
 * activity is the host, and dismisses. The continue button saves the choice and dismisses.
 * onDismiss also saves the choice if it is not yet stored, so any dismissal while attached marks
 * the question as answered; it logs the continue event whenever remove was not tapped.
 */
package app.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import app.metrics.PremiumCardTracker;
import ui.theme.ThemeUtils;

import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;

public class RemoveAdsDialog extends BaseDialogFragment {
    public static final String TAG = RemoveAdsDialog.class.getCanonicalName();
    /**
     * Set by the first tap on remove; onDismiss reads it to decide whether to log the continue
     * event.
     */
    private boolean removeClicked;
    private Button removeButton;
    private Button continueButton;

    /**
     * Writes true under "choice" with apply, which persists the change asynchronously. It is
     * skipped while the fragment is detached, because getActivity would then be null.
     */
    private void saveChoice() {
        if (isAdded()) {
            SharedPreferences.Editor edit = PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .edit();
            edit.putBoolean("choice", true);
            edit.apply();
        }
    }

    /**
     * Returns false until saveChoice has run at least once, since false is the default for a
     * missing key.
     */
    public static boolean hasSavedChoice(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("choice", false);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.dialog_remove_ads;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            removeClicked = false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        removeButton = view.findViewById(R.id.remove_ads_button);
        removeButton.setBackground(ThemeUtils.getButtonBackground(getActivity()));
        continueButton = view.findViewById(R.id.continue_with_ads_button);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the remove event only on the first tap, so repeated taps before the dialog
                // closes add no further events.
                if (!removeClicked){
                    PremiumCardTracker.logEvent(getActivity(), "RemoveAds_Remove_Ads");
                    removeClicked = true;
                }
                // With any host other than MainActivity, the tap only logs and dismisses.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).startBuyFlow("Remove_Ads");
                }
                dismiss();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice();
                dismiss();
            }
        });

        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // isAdded is checked because onDismiss can run after detachment, when getActivity is null.
        // hasSavedChoice skips a second write after the continue button has already saved.
        if (isAdded() && !RemoveAdsDialog.hasSavedChoice(getActivity())){
            saveChoice();
        }

        // Any dismissal without a remove tap, including cancelling the dialog, is logged as
        // continuing with ads.
        if (!removeClicked){
            PremiumCardTracker.logEvent(getActivity(), "RemoveAds_Continue_With_Ads");
        }
    }
}
