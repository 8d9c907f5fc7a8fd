/*
 * Shows a quiz summary dialog with counts of correct, incorrect and omitted answers plus a
 * percentage accuracy, and finishes the hosting activity when it closes. newInstance packs the
 * title and counts into the fragment arguments, onCreateDialog builds an AlertDialog around an
 * inflated layout, and onStart reads the arguments back and fills the layout's text views once the
 * dialog is shown.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.R;

public class QuizResultDialog extends DialogFragment {

    /**
     * The counts are stored as arguments so they survive the fragment being recreated; a null
     * title keeps the default title set in onCreateDialog.
     */
    static public QuizResultDialog newInstance(String title, int questions, int correct, int incorrect) {
        QuizResultDialog dialog = new QuizResultDialog();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putInt("QUESTIONS", questions);
        args.putInt("CORRECT", correct);
        args.putInt("INCORRECT", incorrect);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = IxbeToApp.toContext(this.getActivity());
        // The OK button has no listener of its own, so pressing it just dismisses the dialog,
        // which fires the dismiss listener installed in onStart.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.quiz_result_title)
                .setView(View.inflate(context, R.layout.quiz_result_dialog, null))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        // After super.onStart the dialog is showing, so findViewById below can reach the inflated
        // layout's views.
        AlertDialog dialog = (AlertDialog) getDialog();

        if (args.getString("TITLE") != null) {
            dialog.setTitle(args.getString("TITLE"));
        }

        int questions = args.getInt("QUESTIONS");
        int correct = args.getInt("CORRECT");
        int incorrect = args.getInt("INCORRECT");

        TextView tvCorrect = dialog.findViewById(R.id.quiz_result_correct);
        tvCorrect.setText(String.format(getActivity().getResources().getString(R.string.quiz_result_correct_format), correct, questions));

        TextView tvIncorrect = dialog.findViewById(R.id.quiz_result_incorrect);
        tvIncorrect.setText(String.format(getActivity().getResources().getString(R.string.quiz_result_incorrect_format), incorrect, questions));

        TextView tvOmitted = dialog.findViewById(R.id.quiz_result_omitted);
        // Omitted is derived rather than passed in: with 10 questions, 6 correct and 3 incorrect,
        // 1 is shown as omitted.
        tvOmitted.setText(String.format(getActivity().getResources().getString(R.string.quiz_result_omitted_format), questions - correct - incorrect, questions));

        float fAccuracy = 0.0f;
        // Guards the 0/0 float division, which would give NaN; with 10 questions and 6 correct,
        // accuracy is 60.0.
        if (questions > 0) {
            fAccuracy = correct * 100.0f / questions;
        }
        TextView tvAccuracy = dialog.findViewById(R.id.quiz_result_accuracy);
        tvAccuracy.setText(String.format(getActivity().getResources().getString(R.string.quiz_result_accuracy_format), fAccuracy));

        // create the on dismiss listener that finishes the activity
        DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getActivity().finish();
            }
        };
        // Any dismissal, including the OK button or back press, ends the hosting activity.
        getDialog().setOnDismissListener(onDismiss);

    }
}
