/*
 * Shows a confirm dialog that names the identity, and on confirm calls
 * ConnectManager.resendValidation. Success shows a short toast; a failure that is not already
 * handled shows an error message through SignUpDialog. show falls back to the signed-in user's
 * current profile e-mail when it is given no identity.
 */
package account.ui;

import android.content.Context;
import android.widget.Toast;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.connect.ConnectUser;

import api.result.ApiResult;

/**
 * Offers to send the validation message of an e-mail address or phone number that is not
 * validated yet, and sends it on confirmation: through the signed-in user, or anonymously.
 */
public class IdentityValidationDialog {
    private final ConnectManager connect;
    private final Context context;

    public IdentityValidationDialog(ConnectManager connect, Context context) {
        this(connect, context, null);
    }

    IdentityValidationDialog(ConnectManager connect, Context context, SignUpDialog parent) {
        this.connect = connect;
        this.context = context;
    }

    /** Asks about the given identity, or the signed-in user's e-mail when it is null. */
    public void show(String identity) {
        ConnectUser user = connect.getUser();
        // With no identity and nobody signed in, null goes on to sendValidation.
        sendValidation(identity == null && user != null ? user.currentProfile().getEmail() : identity);
    }

    public void sendValidation(String identity) {
        ToolbarDialog.showMessageDialog(context, 0, context.getString(R.string.identity_not_validated_message, identity),
                R.string.r0, () -> resend(identity), R.string.cancel);
    }

    private void resend(String identity) {
        // The last argument is 3 when someone is signed in and 2 otherwise, choosing between the
        // signed-in and the anonymous way of sending.
        connect.resendValidation(identity, (error, handled) -> {
            if (error == null) {
                Toast.makeText(context, R.string.request_sent_message, Toast.LENGTH_SHORT).show();
            } else if (!handled) {
                SignUpDialog.showErrorMessage(context, ApiResult.errorCodeOf(error));
            }
        }, connect.isLoggedIn() ? 3 : 2);
    }
}
