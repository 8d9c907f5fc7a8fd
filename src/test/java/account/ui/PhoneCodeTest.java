/*
 * Drives phone sign-up through its dialogs. codeStep fills the phone form, submits it and waits
 * for the verification dialog. One test types the code the server last issued for the number and
 * expects a signed-in user with that phone. The other expects the code step's link to open the
 * phone form again.
 */
package account.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.connect.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Phone sign-up from its form; on the code step the user types the code the SMS brought and sends it with the button, or opens the phone form again for a new code. */
public class PhoneCodeTest extends AccountTestBase {

    private VerificationSmsDialog codeStep() throws Exception {
        SignUpWithPhoneDialog form = new SignUpWithPhoneDialog(connect, null, null, false);
        form.show();
        ((EditText) shown(form, R.id.F0)).setText("7700900000");
        ((EditText) shown(form, R.id.x)).setText("Ana");
        ((EditText) shown(form, R.id.H)).setText("pass1");
        shown(form, R.id.C).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof VerificationSmsDialog);
        return (VerificationSmsDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void codeFromTheSmsSignsIn() throws Exception {
        VerificationSmsDialog step = codeStep();
        // The server's code is looked up under the full number built with the dialog's entered
        // country code, the same form the profile must hold.
        String phone = SignUpDialog.withCountryCode(SignUpDialog.getEnteredCountryCode(), "7700900000");
        ((EditText) shown(step, R.id.g)).setText(server.lastCode(phone));
        shown(step, R.id.submit_button).performClick();
        await(() -> connect.isLoggedIn());
        assertEquals(phone, connect.getUser().currentProfile().getPhoneNumber());
    }

    @Test
    public void linkOfTheCodeStepOpensThePhoneFormAgain() throws Exception {
        // The link text and, later, the hint of the reopened form are compared literally, so both
        // depend on the English resources.
        TextView link = shown(codeStep(), R.id.t0);
        assertEquals("Send the code again", link.getText().toString());
        link.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof SignUpWithPhoneDialog);
        assertEquals("Phone number", ((EditText) shown(ShadowDialog.getLatestDialog(), R.id.F0)).getHint().toString());
    }
}
