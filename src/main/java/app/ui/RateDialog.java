/*
 * Shows the negative branch of the rating prompt, logging one outcome event per dialog: the
 * feedback button opens the support page and stops further prompts, the later button and close
 * icon only log, and any dismissal without a button press logs the close outcome. Size comes from
 * fixed dp widths, 370 in portrait and 340 in landscape, centred.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device2.DensityUtils;
import app.dialog.BaseRateDialog;
import app.metrics.PremiumCardTracker;

import com.fenlerel.ixbeto.viewer.R;

public class RateDialog extends BaseRateDialog implements View.OnClickListener {
    private Button feedbackButton;
    private Button laterButton;
    private ImageView closeImage;
    /**
     * Set by every button before dismiss(), so onDismiss does not log a second outcome.
     */
    private boolean rated;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        feedbackButton = v.findViewById(R.id.r0);
        laterButton = v.findViewById(R.id.r1);
        closeImage = v.findViewById(R.id.e0);
        feedbackButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Reached without a click when the dialog is dismissed some other way; it then logs the
        // same outcome as the close icon.
        if (!rated) {
            PremiumCardTracker.logEventWithParam(getActivity(), "Rate_dialogue_outcome", "outcomes", "\"Could be better\" and close dialogue 2");
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        if (v == feedbackButton) {
            rated = true;
            openSupportPage();
            // Runs after the support page is attempted, so further prompts are disabled even if no
            // app could open the link.
            RatePrompt.disableShowAgain(getActivity());
            PremiumCardTracker.logEventWithParam(getActivity(), "Rate_dialogue_outcome", "outcomes", "\"Could be better\" and \"Send feedback\"");
        } else if (v == closeImage) {
            rated = true;
            PremiumCardTracker.logEventWithParam(getActivity(), "Rate_dialogue_outcome", "outcomes", "\"Could be better\" and close dialogue 2");
        } else if (v == laterButton) {
            rated = true;
            PremiumCardTracker.logEventWithParam(getActivity(), "Rate_dialogue_outcome", "outcomes", "\"Could be better\" and \"Later\"");
        }

        dismiss();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.C;
    }

    @Override
    protected int getPortraitWidth() {
        return (int) DensityUtils.dpToPx(370.0F);
    }

    @Override
    protected int getLandscapeWidth() {
        return (int) DensityUtils.dpToPx(340.0F);
    }

    /**
     * Minimum and default widths reuse the landscape and portrait values.
     */
    @Override
    protected int getMinWidth() {
        return getLandscapeWidth();
    }

    @Override
    protected int getWidth() {
        return getPortraitWidth();
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    private void openSupportPage() {
        String supportURL = "https://www.vendor.example/help-center/support/?prod=dictionaries&platform=android&cat=0";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(supportURL));
        // Opening can fail when no app handles the view intent; the error is printed and the
        // dialog still closes.
        try {
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
