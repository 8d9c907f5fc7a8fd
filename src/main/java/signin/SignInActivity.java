/*
 * Starts sign-in when created, may show a dialog while it runs, and finishes with the selection
 * outcome as its activity result. It passes itself to startSignIn, and each
 * AccountSelectionListener callback dismisses the dialog if one was shown, sets the result and
 * calls finish.
 */
package signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.utils.DialogHelper;

import app.metrics.DeviceUsageReporter;

public class SignInActivity extends CredentialActivity implements AccountSelectionListener {

    /**
     * Created only when Play services are usable and the user is not signed in, and null
     * otherwise, hence the null checks.
     */
    private DialogHelper client;

    @Override public void onGoogleAccountSelected(GoogleSignInAccount account, Activity activity) {
        Intent resultData = new Intent();
        resultData.putExtra("account", account);

        if (client != null) {
            client.dismiss();
        }

        // RESULT_OK with the account under "account"; the code path puts "authorization_code"
        // instead, and failure returns RESULT_CANCELED with no data.
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override public void onAccountSelectionFailed(String errorMessage) {
        if (errorMessage != null) {
            new StringBuilder().append("Account selection failed: ").append(errorMessage);
        }

        if (client != null) {
            client.dismiss();
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Overrides the interface default, which throws.
     */
    @Override public void onAccountSelected(@NonNull String authorizationCode) {
        Intent resultData = new Intent();
        resultData.putExtra("authorization_code", authorizationCode);

        if (client != null) {
            client.dismiss();
        }

        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startSignIn(this);

        if (DeviceUsageReporter.isPlayServicesUsable() && !BaseApplication.getInstance().getPreferences().isSignedIn()) {
            client = DialogHelper.create(this);
            client.show();
        }
    }
}
