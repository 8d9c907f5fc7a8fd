/*
 * Rating prompt dialog on top of BaseRateDialog, which takes its layout, size and gravity from the
 * overrides at the end. onCreateView finds the three controls, picks one of two title strings, and
 * records through RatePrompt that the prompt has been shown. Each tap sets actionTaken, performs
 * its action and dismisses. onDismiss logs a close outcome only when no control was tapped.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;

import app.device2.DensityUtils;
import app.dialog.BaseRateDialog;
import app.metrics.PremiumCardTracker;

public class RateDialogFragment extends BaseRateDialog implements View.OnClickListener {

    private Button loveButton;
    private Button feedbackButton;
    private ImageView closeButton;
    private boolean actionTaken;
    private TextView titleText;

    private void openStoreListing() {
        String url = "market://details?id=" + IxbeToApp.toContext(getActivity()).getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        try {
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Feedback logs no outcome event, and the close button logs the same label that onDismiss
        // uses for an untapped close.
        if (v == feedbackButton) {
            actionTaken = true;
             ((MainActivity) getActivity()).showFeedbackDialog();
        } else if (v == closeButton) {
            actionTaken = true;
            PremiumCardTracker.logEventWithParam(getActivity(), "Rate_dialogue_outcome",
                    "outcomes", "Close dialogue 1");
        } else if (v == loveButton) {
            actionTaken = true;
            openStoreListing();
            // Only the love button stops future prompts.
            RatePrompt.disableShowAgain(getActivity());
            PremiumCardTracker.logEventWithParam(getActivity(), "Rate_dialogue_outcome",
                    "outcomes", "I love it");
        }
        // Runs for every click, including any view not matched above.
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);
        loveButton = root.findViewById(R.id.I2);
        feedbackButton = root.findViewById(R.id.L);
        closeButton = root.findViewById(R.id.e0);
        titleText = root.findViewById(R.id.m5);

        if (IxbeToApp.useAlternateRateTitle(getActivity())) {
            titleText.setText(getString(R.string.E1));
        } else {
            titleText.setText(getString(R.string.D1));
        }

        // Reset each time the view is built, so a recreated dialog starts with no action recorded.
        actionTaken = false;
        loveButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The prompt counts as shown as soon as its view is created, whether or not the user taps
        // anything.
        RatePrompt.markRateShownOnce(getActivity());

        // Children are clipped to the root view's outline.
        root.setClipToOutline(true);
        return root;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Back presses and outside taps reach here with actionTaken still false, so they log the
        // same close outcome as the close button.
        if (!actionTaken) {
            PremiumCardTracker.logEventWithParam(getActivity(), "Rate_dialogue_outcome",
                    "outcomes", "Close dialogue 1");
        }
        super.onDismiss(dialog);
    }

    @Override
    protected int getTabletWidth() {
        // Tablets use the same 370 dp width as phones.
        return getDialogWidth();
    }

    @Override
    protected int getDialogWidth() {
        return (int) DensityUtils.dpToPx(370.0F);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.i0;
    }

    @Override
    protected int getTabletHeight() {
        // Tablets likewise reuse the 340 dp phone height.
        return getDialogHeight();
    }

    @Override
    protected int getDialogHeight() {
        return (int) DensityUtils.dpToPx(340.0F);
    }

    @Override
    protected int getDialogGravity() {
        return Gravity.CENTER;
    }
}
