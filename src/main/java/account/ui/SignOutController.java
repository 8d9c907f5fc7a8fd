/*
 * Confirmation dialog for signing out of the ConnectManager account. show picks the message and
 * buttons from the host's custom-title and extra-action flags, and its positive action runs
 * requestSignOut. requestSignOut calls signOut when a user exists and otherwise reports at once.
 * onSignOutResult logs any error code but runs onSignedOut either way. cancel dismisses the
 * current dialog and drops the reference.
 */
package account.ui;

import android.app.Dialog;
import android.content.Context;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.utils.Logger;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiResult;
import api.result.ErrorCallback;

import login.DialogController;

public class SignOutController implements DialogController {

    /**
     * Static, so it applies to every instance; it is read only when the host has a custom title,
     * and 0 selects the default custom message.
     */
    public static int customTitleRes = 0;

    private ConnectManager connectClient;
    private Runnable onSignedOut;
    private Dialog dialog;

    public SignOutController(ConnectManager connectClient, Runnable onSignedOut) {
        this.connectClient = connectClient;
        this.onSignedOut = onSignedOut;
    }

    private void onSignOutResult(ApiErrorCode errorCode) {
        if (errorCode != null)
            Logger.log("error sign out: ", errorCode);

        // Runs on failure as well, so callers continue as signed out even when the server reported
        // an error.
        if (onSignedOut != null)
            onSignedOut.run();
    }

    private void requestSignOut() {
        // With no user, the network call is skipped and a null code is reported, the same as a
        // clean sign-out.
        if (getClient().getUser() != null) {
            getClient().signOut(new ErrorCallback() {
                @Override
                public void onFailure(ApiException ex, boolean handled) {
                    ApiErrorCode val = ApiResult.errorCodeOf(ex);
                    onSignOutResult(val);
                }
            }, null);
        } else {
            onSignOutResult(null);
        }
    }

    @Override
    public void cancel() {
        if (dialog != null) {
            // Any exception from dismiss is ignored, and the reference is still cleared so later
            // calls do nothing.
            try {
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (Throwable t) {

            }

            dialog = null;
        }
    }

    public ConnectManager getClient() {
        return connectClient;
    }

    public Context getActivityContext() {
        return getClient().getActivity();
    }

    @Override
    public void show() {
        int positiveButtonResId = R.string.sign_out_button;
        // Passed as the positive-button action, so confirming the dialog starts sign-out.
        Runnable cancelAction = new Runnable() {
            @Override
            public void run() {
                requestSignOut();
            }
        };

        String message = getActivityContext().getString(R.string.sign_out_message);

        if (connectClient.getHost().hasCustomTitle()) {
            message = customTitleRes > 0 ? getActivityContext().getString(customTitleRes) : getActivityContext().getString(R.string.sign_out_custom_message);
        }

        int negResId = 0;
        Runnable extraActionRunnable = null;

        // Checked after the custom-title branch, so when both flags are set, the extra-action
        // message and buttons win.
        if (connectClient.getHost().hasExtraAction()) {
            message = getActivityContext().getString(R.string.sign_out_extra_message);
            positiveButtonResId = R.string.sign_out_confirm_button;
            negResId = R.string.sign_out_extra_button;
            extraActionRunnable = new Runnable() {
                @Override
                public void run() {
                    getClientOf(SignOutController.this).getHost().openExtraAction(getActivityContext());
                }
            };
        }

        // negResId 0 and a null runnable are passed when the host has no extra action.
        dialog = ToolbarDialog.showTwoButtonDialog(getActivityContext(), R.string.I0, message, positiveButtonResId, cancelAction, negResId, extraActionRunnable, R.string.cancel);
    }

    static ConnectManager getClientOf(SignOutController instance) {
        return instance.connectClient;
    }
}
