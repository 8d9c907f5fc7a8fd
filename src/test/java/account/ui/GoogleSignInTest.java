/*
 * Checks Google sign-in. requestConnect with 3 must start SignInActivity for a result from the
 * host. The test answers that request with an authorization code, then waits until the listener
 * receives a value. The value must be TRUE, and the profile must carry the e-mail taken from the
 * code.
 */
package account.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import api.result.ApiResult;
import api.result.ResultListener;
import signin.SignInActivity;

/** Google sign-in: the account picker's web authorization code is exchanged for a session. */
public class GoogleSignInTest extends AccountTestBase {

    @Test
    public void authorizationCodeFromThePickerSignsIn() throws Exception {
        // Stays null until onResult runs, which is what await watches for; isDone always answers
        // false.
        Boolean[] result = {null};
        connect.requestConnect(3, new ResultListener<Boolean>() {
            @Override
            public void onResult(ApiResult<Boolean> r) {
                result[0] = r.getValue();
            }

            @Override
            public boolean isDone() {
                return false;
            }
        });
        ShadowActivity activity = shadowOf(host.get());
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), picker.getComponent().getClassName());

        // the provider's code, as the stand-in reads it: a JWT naming the e-mail
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The code has three dot-separated parts: an empty JSON header, a payload naming the
        // e-mail and name (both Base64url without padding), and a literal signature part.
        String code = base64.encodeToString("{}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString("{\"email\":\"ana@gmail.com\",\"name\":\"Ana\"}".getBytes(StandardCharsets.UTF_8)) + ".sig";
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authorization_code", code));
        await(() -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
        assertEquals("ana@gmail.com", connect.getUser().currentProfile().getEmail());
    }
}
