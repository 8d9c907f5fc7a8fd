/*
 * Drives the Google Play services Credentials API and Google Sign-In for a FragmentActivity. It
 * covers four operations: retrieving saved credentials, showing the hint picker, saving a
 * credential, and running sign-in either natively or through a web-based GoogleAuthFlow. Each
 * credential operation stores its listener in callback, so a newer request replaces the listener
 * of an older one. Sign-in uses the separate signInCallback, which is cleared after its first
 * notification. Results come back either through task completion listeners or through
 * onActivityResult, keyed by request codes 10000 (hint), 10001 (save resolution), 10002 (retrieval
 * resolution) and 10003 (native sign-in). The hosting activity must forward its results there.
 */
package signin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.fenlerel.android.BaseApplication;

import logging.FeatureFlags;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import prefs.PrefsHelper;

import app.metrics.DeviceUsageReporter;
import app.utils.AssertHelper;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class CredentialManager {

    @NonNull
    private final FragmentActivity activity;
    /**
     * Listener for the latest credential request; each notify helper checks it for null before
     * use.
     */
    private CredentialResultListener callback;
    /**
     * Set at the start of startSignInFlow and nulled after the first success or failure report, so
     * each flow notifies at most once.
     */
    private AccountSelectionListener signInCallback;
    /**
     * Read once at class initialization and used both as the ID token audience and for the server
     * auth code.
     */
    private static final String serverClientId = FeatureFlags.getServerClientId();
    @NonNull
    private static final Collection<String> scopes = Collections.unmodifiableCollection(Arrays.asList(new String[]{"https://www.googleapis.com/auth/userinfo.email", "https://www.googleapis.com/auth/userinfo.profile"}));
    @NonNull
    private final GoogleAuthFlow.AuthCallback resultListener = this::onSignInComplete;

    public static String getSavedEmail() {
        // Yields an empty string when no email is stored; the value is trimmed before it is
        // returned.
        return PrefsHelper.getSharedPreferences("com.fenlerel.office.credential_data").getString("email", "").trim();
    }

    CredentialManager(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    // returns false if the credential request could not be started
    public boolean requestCredentials(final int hintString, final CredentialResultListener callback) {
        boolean playServicesOk = DeviceUsageReporter.isPlayServicesUsable();

        if (!playServicesOk) {
            if (callback != null) {
                callback.onSignInCancelled();
            }
            // The listener has already been told onSignInCancelled here, so true is returned;
            // false comes only from the exception path below.
            return true;
        }

        // Set before the request starts so that handleCredentialTask and any resolution result
        // reach this listener.
        setCallback(callback);
        CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .setCredentialHintPickerConfig(new CredentialPickerConfig.Builder()
                        .setShowCancelButton(true)
                        .setPrompt(hintString)
                        .build())
                .build();


        try {
            CredentialsClient credentialClient = Credentials.getClient(activity);
            // Auto sign-in is disabled before the request is issued.
            credentialClient.disableAutoSignIn();
            credentialClient.request(mCredentialRequest)
                    .addOnCompleteListener(task -> handleCredentialTask(task));
        } catch (Throwable e) {
            // Any failure while creating or calling the client is only printed; the listener stays
            // set but is not notified.
            e.printStackTrace();
            return false;
        }
        return true;

    }

    private void handleCredentialTask(Task<CredentialRequestResponse> task) {
        if (task.isSuccessful()) {
            // Credentials was successfully retrieved. Provide it to the callback.
            CredentialRequestResponse response = task.getResult();
            notifyCredential(response.getCredential());
        } else {
            // Credentials could not be retrieved. Resolve the Exception to start a
            // resolution flow if possible.

            resolveException(task, 10002);
        }
    }


    /**
     * types is a bitmask: bit 1 enables email identifiers and bit 2 phone numbers. For example, 3
     * enables both and 2 only phone.
     */
    void requestHint(final int hintString, final CredentialResultListener callback, final int types) {
        boolean playServicesOk = DeviceUsageReporter.isPlayServicesUsable();
        if (!playServicesOk) {
            if (callback != null) {
                // When Play services are unusable, onSignInStarted is reported instead of showing
                // the picker.
                callback.onSignInStarted();
            }
            return;
        }

        setCallback(callback);

        HintRequest hintRequest = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder()
                        .setShowCancelButton(true)
                        .setPrompt(hintString)
                        .build())
                .setEmailAddressIdentifierSupported((types & 1) != 0)
                .setPhoneNumberIdentifierSupported((types & 2) != 0)
                .build();




        try {
            PendingIntent intent = Credentials.getClient(activity).getHintPickerIntent(hintRequest);
            // The picker's result returns through onActivityResult with code 10000; a send failure
            // is only logged and the listener is not told.
            activity.startIntentSenderForResult(intent.getIntentSender(), 10000, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("CredentialManager", "Could not start hint picker Intent", e);
        }
    }

    private void handleSaveTask(Task<Void> task) {
        if (task.isSuccessful()) {
            notifySaved();
        } else {
            // Save failed, but may be resolvable
            resolveException(task, 10001);
        }
    }

    public void saveCredential(String email, String pass, CredentialResultListener callback) {
        boolean playServicesOk = DeviceUsageReporter.isPlayServicesUsable();
        if (!playServicesOk) {
            if (callback != null) {
                callback.onSignInError();
            }
            return;
        }

        setCallback(callback);

        Credential cr = new Credential.Builder(email)
                .setPassword(pass)
                .build();
        CredentialsOptions options = new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build();
        Credentials.getClient(activity, options).save(cr)
                .addOnCompleteListener(task -> handleSaveTask(task));

    }

    void startSignInFlow(String accountName, AccountSelectionListener accountSelectionListener) {
        // Stored before choosing a path so that both the native and the web flow report to it.
        signInCallback = accountSelectionListener;


        boolean playServicesOk = DeviceUsageReporter.isPlayServicesUsable();


        // The native Google Sign-In path runs only when Play services are usable and the web
        // sign-in preference is off; otherwise GoogleAuthFlow is used.
        if (playServicesOk && !BaseApplication.getInstance().getPreferences().useWebSignIn()) {

            GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(serverClientId)
                    .requestServerAuthCode(serverClientId);


            if (accountName != null) {
                gso.setAccountName(accountName);
            }

            final GoogleSignInClient client = GoogleSignIn.getClient(activity, gso.build());
            // The client is signed out before the sign-in intent is built; the returned Task is
            // not waited on.
            client.signOut();
            Intent signInIntent = client.getSignInIntent();
            // The outcome returns through onActivityResult with code 10003 and is handled by
            // handleSignInResult.
            activity.startActivityForResult(signInIntent, 10003);
        } else {

            GoogleAuthFlow googleAuthManager = new GoogleAuthFlow();
            // Completion is delivered to onSignInComplete through resultListener.
            googleAuthManager.prepare(serverClientId, scopes, "https://localhost", accountName, resultListener);
            googleAuthManager.show(activity);
        }

    }


    private void handleSignInResult(Intent data) {

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // An unsuccessful task or a null account reports nothing here; only an ApiException
            // leads to notifySignInFailed.
            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    handleSignInAccount(account);
                }
            }
        } catch (ApiException apiException) {
            final String TAG = "CredentialManager";
            Log.w(TAG, "signInResult:failed code=" + apiException.getStatusCode());

            notifySignInFailed(apiException.getMessage());
        }

    }

    private void handleSignInAccount(@NonNull final GoogleSignInAccount account) {
        if (signInCallback == null) {
            return ;
        }
        // Cleared after the report so the trailing notifySignInFailed(null) in onActivityResult
        // does nothing.
        signInCallback.onGoogleAccountSelected(account, activity);
        signInCallback = null;
    }

    private void notifySignInFailed(@Nullable String error) {
        if (signInCallback == null) {
            return;
        }
        signInCallback.onAccountSelectionFailed(error);
        signInCallback = null;
    }

    private void onSignInComplete(@Nullable String token, @Nullable Exception error) {


        // A non-null token counts as success whatever error holds.
        if (token != null) {
            if (signInCallback == null) {
                return ;
            }
            signInCallback.onAccountSelected(token);
            signInCallback = null;
        } else {
            String msg;
            if (error != null) {
                msg = error.getLocalizedMessage();
            } else {
                msg = null;
                // Both token and error are null on this branch; checkNow is called and failure is
                // reported with a null message.
                AssertHelper.checkNow();
            }
            notifySignInFailed(msg);
        }

    }


    
    /* Helper functions */

    /**
     * Start a resolution for a non-resolved exception from a task.
     *
     * @param task       The task with a non-resolved exception
     * @param requestCode The request code to track this resolution
     */
    private void resolveException(Task<?> task, int requestCode) {
        Exception e = task.getException();

        final String TAG = "CredentialManager";
        // A resolvable exception launches the resolution UI, with its outcome arriving in
        // onActivityResult under requestCode; a send failure is only logged.
        if (e instanceof ResolvableApiException) {
            // Try to resolve the exception
            ResolvableApiException rae = (ResolvableApiException) e;

            try {
                rae.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException s) {
                Log.e(TAG, "Failed to send resolution.", s);
            }
        } else {
            // Could not resolve the exception
            if (requestCode == 10002) {
                // Non-resolvable failures: 10002 reports onSignInCancelled, 10001 reports
                // onSignInError, and any other code reports nothing.
                notifyNoCredentials();
            } else if (requestCode == 10001) {
                notifyHintNotSupported();
            }
        }
    }

    /**
     * Each helper below forwards to callback when it is set, and the mappings are not one-to-one
     * by name: cancelled becomes onCredentialsUnavailable, dismissed becomes onSignInStarted, no
     * credentials becomes onSignInCancelled, hint not supported becomes onSignInError, and saved
     * becomes onSignInFinished.
     */
    private void notifyCancelled() {
        if (callback != null) {
            callback.onCredentialsUnavailable();
        }
    }

    private void notifyDismissed() {
        if (callback != null) {
            callback.onSignInStarted();
        }
    }

    private void notifyNoCredentials() {
        if (callback != null) {
            callback.onSignInCancelled();
        }
    }

    private void notifyCredential(Credential credential) {
        if (callback != null) {
            callback.onCredentialRetrieved(credential);
        }
    }

    private void notifyHintNotSupported() {
        if (callback != null) {
            callback.onSignInError();
        }
    }

    private void notifySaved() {
        if (callback != null) {
            callback.onSignInFinished();
        }
    }
    
    private void setCallback(CredentialResultListener callback) {
        this.callback = callback;
     }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10000:  // Hinting
                if (resultCode == Activity.RESULT_OK) {
                    // The return value is a Credential
                    Credential ret = data
                            .getParcelableExtra(Credential.EXTRA_KEY);
                    notifyCredential(ret);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    notifyCancelled();
                } else {
                    notifyDismissed();
                }
                break;
            case 10001:  // Saving
                if (resultCode == Activity.RESULT_OK) {
                    notifySaved();
                } else {
                    // Any result other than RESULT_OK for a save resolution reports onSignInError.
                    notifyHintNotSupported();
                }
                break;
            case 10002:  // Credential retrieval
                if (resultCode == Activity.RESULT_OK) {
                    // Get the credential that was retrieved after resolution
                    Credential ret = data
                            .getParcelableExtra(Credential.EXTRA_KEY);
                    notifyCredential(ret);
                } else {
                    // Any non-OK result after a retrieval resolution reports onSignInCancelled.
                    notifyNoCredentials();
                }
                break;
            case 10003:  // sign in service flow
                if (resultCode == Activity.RESULT_OK) {
                    // Only RESULT_OK reaches handleSignInResult; other result codes fall through
                    // to the failure report below.
                    handleSignInResult(data);
                }
                break;
        }
        // Runs after every request code, including unlisted ones: a still-pending sign-in listener
        // gets onAccountSelectionFailed(null), while after a successful sign-in the listener is
        // already cleared and nothing happens.
        notifySignInFailed(null);

    }
}
