package signin;

import app.utils.AssertHelper;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Interface for handling account selection and failure events.
 */
public interface AccountSelectionListener {

    /**
     * Called when a signed-in Google account is selected.
     *
     * @param account Selected account.
     * @param context Context in which the callback is triggered.
     */
    void onGoogleAccountSelected(GoogleSignInAccount account, Activity context);

    /**
     * Called when an account is selected and an authorization code is available.
     *
     * @param authorizationCode Authorization code to connect to user account.
     */
    default void onAccountSelected(@NonNull String authorizationCode) {
        // Implementers that never receive authorization codes can rely on this default; calling it
        // is treated as an error.
        AssertHelper.checkNow();
        throw new UnsupportedOperationException("onAccountSelected function not supported");
    }

    /**
     * Called when the account selection fails.
     *
     * @param error Description of the error.
     */
    void onAccountSelectionFailed(String error);
}
