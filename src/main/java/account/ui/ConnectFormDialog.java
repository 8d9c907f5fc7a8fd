/*
 * Base for dialogs that ask for a sent code. The constructor inflates the subclass layout into the
 * dialog container, prefills the code field from the last SMS, wires the keyboard Done action, the
 * submit button and the change link, and then focuses the field. Subclasses supply onSubmit,
 * onChangeClicked and getDialogType. They read the trimmed code through getInputValue and report
 * failures through handleErrorCode.
 */
package account.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fenlerel.android.SmsReceiver;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.util.SmsContentUtil;

/**
 * A step that takes the code sent to a phone number or e-mail address (R.id.g), prefilled from the
 * last SMS received; its layout has a submit button (R.id.submit_button) and a link back to the
 * step that sent the code (R.id.t0).
 */
abstract class ConnectFormDialog extends CredentialSignUpDialog {
    /** What the code step continues: the pending sign-up, invite or reset. */
    protected final String source;
    /** The phone number or e-mail address the code went to. */
    protected final String identity;
    /** A request is in flight. */
    protected boolean busy;

    ConnectFormDialog(ConnectManager connectClient, String tag, int titleRes, SignUpDialog parent, String source, String identity, int layout) {
        super(connectClient, parent, tag, titleRes, true);
        this.source = source;
        this.identity = identity;
        // The layout must be inflated before the findViewById calls below, or those lookups return
        // null.
        LayoutInflater.from(getContext()).inflate(layout, getContainer());
        String secret = SmsContentUtil.extractSecretFromContent(SmsReceiver.getLastSmsText());
        // An SMS without a code that can be extracted leaves the freshly inflated field empty.
        if (!TextUtils.isEmpty(secret)) {
            ((EditText) findViewById(R.id.g)).setText(secret);
        }
        setupListeners();
        focusInput();
    }

    protected void setupListeners() {
        ((EditText) findViewById(R.id.g)).setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done action submits; returning false for any other action lets the keyboard
            // handle it as usual.
            if (actionId != EditorInfo.IME_ACTION_DONE)
                return false;
            onSubmit();
            return true;
        });
        findViewById(R.id.submit_button).setOnClickListener(v -> onSubmit());
        findViewById(R.id.t0).setOnClickListener(v -> onChangeClicked());
    }

    protected void focusInput() {
        findViewById(R.id.g).requestFocus();
    }

    protected String getInputValue() {
        // Trimming keeps stray spaces or a trailing line break from being sent with the code.
        return getFieldText(R.id.g).trim();
    }

    protected abstract void onSubmit();

    /** Goes back to the step that sent the code, to change the address or send it again. */
    protected abstract void onChangeClicked();

    protected abstract int getDialogType();

    /** A failed code step; a reply already handled elsewhere shows nothing more. */
    void handleErrorCode(ApiErrorCode errorCode, boolean handled) {
        // busy is cleared on every failure, before any message is shown.
        busy = false;
        if (!handled) {
            handleApiError(errorCode);
        }
    }
}
