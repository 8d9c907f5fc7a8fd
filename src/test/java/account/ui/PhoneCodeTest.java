package account.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.fenlerel.android.SmsReceiver;
import com.fenlerel.connect.client.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;

/** Phone sign-up's code step, with the code taken from the SMS the retriever hands over and sent with its button. */
public class PhoneCodeTest extends AccountTestBase {

    @Test
    public void codeFromTheSmsSignsIn() throws Exception {
        String phone = "+441234567890";
        Object[] answer = {"pending"};
        connect.signUpWithName(phone, "pass1", "Ana", (error, handled) -> answer[0] = error, null);
        await(() -> answer[0] != "pending");

        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> " + server.lastCode(phone) + " is your code");
        new SmsReceiver().onReceive(host.get(), sms);

        VerificationSmsDialog dialog = new VerificationSmsDialog(connect, null, null, R.string.K0, phone);
        dialog.show();
        EditText code = shown(dialog, R.id.g);
        assertEquals(server.lastCode(phone), code.getText().toString());
        shown(dialog, R.id.submit_button).performClick();
        await(() -> connect.isLoggedIn());
        assertEquals(phone, connect.getUser().currentProfile().getPhoneNumber());
    }
}
