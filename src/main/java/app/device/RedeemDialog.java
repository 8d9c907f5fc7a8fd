/*
 * Asks the user for a numeric code of up to 13 digits and reports the outcome to the host activity
 * through ContextProvider. onAttach requires the activity to implement that interface, and
 * onCreateView finds the views and wires both buttons. onStart adds the text watcher, input type,
 * hint and length limit; onResume raises the keyboard and onStop hides it. Redeem stays enabled
 * only while DeviceIdStore.isValidId accepts the text. A click on Redeem with a valid code records
 * the redemption and calls onRedeem, Cancel calls onRedeemCancelled, and every click closes the
 * dialog. Closing then notifies the listener if it is still attached.
 */
package app.device;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device2.DensityUtils;
import app.dialog.BaseRateDialog;

import com.fenlerel.libs.msbase.R;

public class RedeemDialog extends BaseRateDialog implements View.OnClickListener, TextWatcher {
    private ContextProvider listener;
    private TextView messageView;
    private EditText codeInput;
    private Button redeemButton;
    private Button cancelButton;
    /**
     * Set only when Redeem is clicked with a valid code; isRedeemed lets the host tell this apart
     * from a cancel or a plain dismissal.
     */
    private boolean redeemed = false;

    private void hideKeyboard() {
        if (codeInput != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the message view, which sits in the same dialog window
            // as the input.
            imm.hideSoftInputFromWindow(messageView.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Called from onResume, so the keyboard is requested and the input focused each time the
        // dialog resumes.
        imm.showSoftInput(codeInput, 0);
        codeInput.requestFocus();
        codeInput.performClick();
        codeInput.invalidate();
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getDialogHeight() {
        return (int) DensityUtils.dpToPx(172);
    }

    @Override
    protected int getMaxDialogHeight() {
        return getDialogHeight();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.b;
    }

    @Override
    protected int getDialogWidth() {
        Point screen = DensityUtils.getScreenSize(getActivity());
        // Screen width less a 40 dp margin; if dpToPx(40) yields 120 on a 1080-pixel-wide screen,
        // the result is 960.
        return (int) (screen.x - DensityUtils.dpToPx(40));
    }

    @Override
    protected int getMaxDialogWidth() {
        return (int) DensityUtils.dpToPx(360);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, so the Redeem button tracks whether the current text is a valid
        // id.
        boolean valid = DeviceIdStore.isValidId(s.toString());
        redeemButton.setEnabled(valid);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to an activity without ContextProvider fails at once rather than at the first
        // callback.
        if (!(getActivity() instanceof ContextProvider)) {
            throw new IllegalStateException("RedeemDialog requires that the containing Activity implement RedeemDialogListener.");
        } else {
            listener = (ContextProvider) getActivity();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onRedeemCancelled();
    }

    @Override
    public void onClick(View v) {
        // With an invalid code nothing is reported, but the dialog still closes; afterTextChanged
        // normally keeps the button disabled in that state.
        if (v == redeemButton) {
            String code = codeInput.getText().toString();
            if (DeviceIdStore.isValidId(code)) {
                hideKeyboard();
                this.redeemed = true;
                listener.onRedeem(code);
            }
        }
        else if (v == cancelButton) {
            listener.onRedeemCancelled();
        }
        // Every click ends here, and the dismissal reaches onDismiss and onRedeemDialogDismissed.
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        messageView = root.findViewById(R.id.j);
        codeInput = root.findViewById(R.id.i);
        redeemButton = root.findViewById(R.id.h);
        cancelButton = root.findViewById(R.id.g);

        redeemButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a dismissal after detaching does not call into the departed activity.
        listener = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onRedeemDialogDismissed(RedeemDialog.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showKeyboard();
    }

    @Override
    public void onStart() {
        super.onStart();
        codeInput.addTextChangedListener(this);

        if (codeInput.getText().length() == 0) {
            redeemButton.setEnabled(false);
        }

        // Recomputes the button state for any text already in the field, such as text kept from an
        // earlier start.
        this.afterTextChanged(codeInput.getText());
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint(R.string.g);

        // The length limit is added after the filters already set instead of replacing them. With
        // two existing filters, count is 3, both are copied and the 13-character limit goes in
        // slot 2.
        InputFilter[] filters = codeInput.getFilters();
        int count = 1 + (filters != null ? filters.length : 0);
        InputFilter[] allFilters = new InputFilter[count];
        if (filters != null) {
            System.arraycopy(filters, 0, allFilters, 0, count - 1);
        }
        allFilters[count - 1] = new InputFilter.LengthFilter(13);
        codeInput.setFilters(allFilters);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
