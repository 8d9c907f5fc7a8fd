/*
 * Runs a non-cancelable remap of all dictionaries. onCreateView records how many dictionaries
 * exist. The remap button hides itself, shows the spinner and registers a callback with
 * DictionaryTree. Each run of that callback counts one dictionary as done and updates the status,
 * and the last run closes the dialog, showing "Failed" first if any dictionary is still enabled.
 * Cancel shows a message and dismisses.
 */
package app.purchase;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.ui.DictionaryTree;

import com.fenlerel.ixbeto.viewer.R;

public class RemapDialog extends DialogFragment implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView statusView;
    private Button cancelButton;
    private Button remapButton;
    private int totalCount;
    private int doneCount;

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getString(R.string.X0));
            alertDialog.show();
            dismiss();
        } else if (v == remapButton) {
            remapButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            DictionaryTree.setCallback(getActivity(), new Runnable() {
                @Override
                public void run() {
                    // Pre-increment counts this run before comparing; with a total of 3, runs one
                    // and two show "Remaping 1 of 3" and "Remaping 2 of 3", and run three
                    // dismisses.
                    if (++ doneCount == totalCount) {
                        // A dictionary still enabled after all runs counts as a failed remap.
                        if (DictionaryTree.hasAnyEnabled(getContext()))
                            Toast.makeText(getContext(), "Failed", Toast.LENGTH_LONG).show();
                        dismiss();
                    } else {
                        String countMessage = "Remaping " + doneCount + " of " + totalCount;
                        statusView.setText(countMessage);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The total is captured once when the view is built, and the counter is reset at the
            // same time.
            totalCount = DictionaryTree.countDictionaries(getActivity());
            doneCount = 0;
            getDialog().getWindow().getAttributes().windowAnimations = R.style.a;
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.K);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            View view = inflater.inflate(R.layout.w, null, false);
            progressBar = view.findViewById(R.id.A2);
            statusView = view.findViewById(R.id.J3);
            cancelButton = view.findViewById(R.id.u);
            remapButton = view.findViewById(R.id.D);
            cancelButton.setOnClickListener(this);
            remapButton.setOnClickListener(this);
            return view;
        }
        // With no dialog window there is nothing to show, so the fragment dismisses itself and
        // returns no view.
        dismiss();
        return null;
    }
}
