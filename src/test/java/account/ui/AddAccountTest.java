/*
 * Runs the system "Add account" path end to end. A user is first registered and signed out. The
 * authenticator's addAccount reply must then carry an intent for AccountAuthenticatorActivity,
 * which is started, and its dialogs are clicked through to a password sign-in. That sign-in must
 * leave exactly one system account of the app's type, named after the e-mail.
 */
package account.ui;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.auth.AccountAuthenticatorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.auth.AddAccountAuthenticator;

/** Android's "Add account": the authenticator opens the sign-in, which adds the system account. */
public class AddAccountTest extends AccountTestBase {

    @Test
    public void addAccountSignsInAndAddsTheSystemAccount() throws Exception {
        Object[] answer = {"pending"};
        connect.signUpWithName("ana@example.com", "pass1", "Ana", (error, handled) -> answer[0] = error, null);
        // Sign-up leaves the client signed in, so the test signs out and waits for that before
        // adding the account; addAccount then starts from a signed-out client.
        await(() -> connect.isLoggedIn());
        connect.signOut(null, null);
        await(() -> !connect.isLoggedIn());

        String type = host.get().getString(R.string.fenlerel_account_type);
        // The response object is built through reflection, using the constructor that takes an
        // IAccountAuthenticatorResponse and passing null for it.
        AccountAuthenticatorResponse response = AccountAuthenticatorResponse.class
                .getConstructor(Class.forName("android.accounts.IAccountAuthenticatorResponse")).newInstance((Object) null);
        Bundle reply = new AddAccountAuthenticator(host.get()).addAccount(response, type, null, null, new Bundle());
        Intent start = reply.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountAuthenticatorActivity.class.getName(), start.getComponent().getClassName());

        Robolectric.buildActivity(AccountAuthenticatorActivity.class, start).setup();
        // The activity must first show a SignUpDialog; clicking its view h0 must lead to a
        // CustomSignInDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof SignUpDialog);
        // the password sign-in of the dialog
        shown(ShadowDialog.getLatestDialog(), R.id.h0).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomSignInDialog);
        CustomSignInDialog password = (CustomSignInDialog) ShadowDialog.getLatestDialog();
        ((EditText) shown(password, R.id.F0)).setText("ana@example.com");
        ((EditText) shown(password, R.id.H)).setText("pass1");
        shown(password, R.id.X).performClick();
        // The system account is added asynchronously, so the test waits for the count to reach one
        // before reading the name.
        await(() -> AccountManager.get(host.get()).getAccountsByType(type).length == 1);
        assertEquals("ana@example.com", AccountManager.get(host.get()).getAccountsByType(type)[0].name);
    }
}
