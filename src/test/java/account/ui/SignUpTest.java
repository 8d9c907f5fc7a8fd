package account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.fenlerel.connect.client.R;

import org.junit.Test;

/** Sign up with an e-mail address from the sign-up form. */
public class SignUpTest extends AccountTestBase {

    @Test
    public void signUpWithMail() throws Exception {
        SignUpWithMailDialog dialog = new SignUpWithMailDialog(connect, null, null, false, null);
        dialog.show();
        ((EditText) shown(dialog, R.id.F0)).setText("ana@example.com");
        ((EditText) shown(dialog, R.id.x)).setText("Ana");
        ((EditText) shown(dialog, R.id.H)).setText("pass1");
        shown(dialog, R.id.C).performClick();
        await(() -> connect.isLoggedIn());
        assertEquals("Ana", connect.getUser().currentProfile().getName());

        // the password is the one given: signing in again with it works
        connect.signOut(null, null);
        await(() -> !connect.isLoggedIn());
        // A one-slot array lets the callback lambda store the error; the "pending" marker tells
        // "no answer yet" apart from a null error.
        Object[] result = {"pending"};
        connect.signIn("ana@example.com", "pass1", (error, handled) -> result[0] = error, null);
        // Reference comparison suffices: the callback replaces the marker with null on success or
        // an error object.
        await(() -> result[0] != "pending");
        assertNull(result[0]);
    }

    @Test
    public void aFormWithAFieldMissingKeepsItsPasswordOutOfThePreferences() {
        SignUpWithMailDialog dialog = new SignUpWithMailDialog(connect, null, null, false, null);
        dialog.show();
        ((EditText) shown(dialog, R.id.F0)).setText("ana@example.com");
        ((EditText) shown(dialog, R.id.H)).setText("pass1");
        shown(dialog, R.id.C).performClick();
        // containsValue checks every stored preference, so the password is found under any key.
        assertFalse(host.get().getSharedPreferences("lastEnteredData", 0).getAll().containsValue("pass1"));
    }
}
