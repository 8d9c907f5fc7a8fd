/*
 * Tests password sign-in against the account server. register creates an account through the
 * client and signs out again, so each test starts signed out with a known password. The tests then
 * sign in through the dialog and check the profile and the messages for an unknown e-mail and for
 * a wrong password. They also check that signing out through the confirmation dialog removes the
 * system account.
 */
package account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.DialogInterface;

import com.fenlerel.connect.client.R;

import org.junit.Test;
import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

/** Sign in from the password dialog, a wrong password, and sign out. */
public class SignInTest extends AccountTestBase {

    private void register(String email, String password) throws Exception {
        boolean[] done = new boolean[1];
        connect.signUpWithName(email, password, "Ana", (error, handled) -> done[0] = true, null);
        // Waiting for both the callback and the logged-in state means the signOut below runs only
        // after sign-up has finished.
        await(() -> done[0] && connect.isLoggedIn());
        connect.signOut(null, null);
        await(() -> !connect.isLoggedIn());
    }

    @Test
    public void signIn() throws Exception {
        register("ana@example.com", "pass1");
        signInDialog("ana@example.com", "pass1");
        await(() -> connect.isLoggedIn());
        assertEquals("ana@example.com", connect.getUser().currentProfile().getEmail());
    }

    @Test
    public void unknownAccountOffersToCreateOne() throws Exception {
        // No account was registered in this test, so the server does not know the address;
        // latestMessage waits for the alert to appear.
        signInDialog("nobody@example.com", "pass1");
        assertEquals(host.get().getString(R.string.confirm_sign_up_message), latestMessage());
    }

    @Test
    public void signOut() throws Exception {
        register("ana@example.com", "pass1");
        signInDialog("ana@example.com", "pass1");
        await(() -> connect.isLoggedIn());
        AccountManager accounts = AccountManager.get(host.get());
        String type = host.get().getString(R.string.fenlerel_account_type);
        // The successful sign-in must have added a system account named after the e-mail.
        assertEquals("ana@example.com", accounts.getAccountsByType(type)[0].name);
        boolean[] signedOut = new boolean[1];
        connect.showLogout(() -> signedOut[0] = true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The callback and the system account removal are awaited separately because both finish
        // asynchronously.
        await(() -> signedOut[0] && !connect.isLoggedIn());
        await(() -> accounts.getAccountsByType(type).length == 0);
    }

    @Test
    public void wrongPasswordShowsItsMessage() throws Exception {
        register("ana@example.com", "pass1");
        signInDialog("ana@example.com", "wrong");
        assertEquals(host.get().getString(R.string.wrong_password_message), latestMessage());
        // Checked after the message has appeared, so the failed attempt is already over.
        assertFalse(connect.isLoggedIn());
    }
}
