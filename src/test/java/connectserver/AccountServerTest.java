package connectserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlerel.connect.common.api.Auth;
import com.fenlerel.connect.common.api.Profile;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.CommandClient;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The account jobs against the server stand-in, over HTTP, with the requests encoded as the client encodes them. */
public class AccountServerTest {
    private final AccountServer server = AccountServer.start("http://127.0.0.1:0");
    private final Auth auth = api(Auth.class, null);

    public AccountServerTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    /** An api whose calls are posted as a form, with the user's token in the "tkn" header. */
    private <T> T api(Class<T> type, String token) {
        Hashtable<String, String> headers = new Hashtable<>();
        if (token != null)
            headers.put("tkn", token);
        CommandClient.RemoteClient remote = (request, requestHeaders) -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/api").openConnection();
            connection.setDoOutput(true);
            requestHeaders.forEach(connection::setRequestProperty);
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> field : request.getParameters().entrySet())
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8")).append('&');
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return CommandClient.read(connection.getInputStream());
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                (proxy, method, args) -> CommandClient.execute(remote, method, args, headers)));
    }

    private static ApiErrorCode errorOf(Runnable call) {
        try {
            call.run();
            return null;
        } catch (ApiException e) {
            return e.getApiErrorCode();
        }
    }

    @Test
    public void signUpByMailVerifyTheLinkAndSignIn() {
        ApiToken signedUp = auth.registerWithName("ana@example.com", "Ana", "pass1");
        assertTrue(signedUp.isUserNew());
        assertFalse(signedUp.isVerified());
        assertEquals("Ana", signedUp.getProfile().getName());

        auth.verify(signedUp.getAccountId(), server.lastCode("ana@example.com"));
        ApiToken signedIn = auth.signIn("ana@example.com", "pass1");

        assertTrue(signedIn.isVerified());
        assertEquals(signedUp.getAccountId(), signedIn.getAccountId());
        assertEquals(ApiErrorCode.identityAlreadyExists, errorOf(() -> auth.registerWithName("ana@example.com", "Other", "x")));
        assertEquals(ApiErrorCode.invalidEmail, errorOf(() -> auth.registerWithName("ana.example.com", "Ana", "x")));
    }

    @Test
    public void signUpByPhoneWaitsForTheSmsCode() {
        try {
            auth.registerWithName("+40744000111", "Bo", "pass1");
            fail();
        } catch (ApiException e) {
            assertEquals(ApiErrorCode.pendingVerification, e.getApiErrorCode());
            assertNotNull(e.getPayload().get(ApiException.TIMEOUT));
        }
        assertEquals(ApiErrorCode.identityNotValidatedYet, errorOf(() -> auth.signIn("+40744000111", "pass1")));
        assertEquals(ApiErrorCode.wrongValidationCode, errorOf(() -> auth.verifyPhoneNumber("+40744000111", "x")));

        ApiToken token = auth.verifyPhoneNumber("+40744000111", server.lastCode("+40744000111"));

        assertEquals("+40744000111", token.getProfile().getPhoneNumber());
        assertEquals(ApiErrorCode.phoneMissingCodeOrWrongFormat, errorOf(() -> auth.registerWithName("0744000111", "Bo", "x")));
    }

    @Test
    public void aWrongPasswordOrUnknownAccountIsRefused() {
        auth.registerWithName("cy@example.com", "Cy", "right");

        assertEquals(ApiErrorCode.passwordDoesNotMatch, errorOf(() -> auth.signIn("cy@example.com", "wrong")));
        assertEquals(ApiErrorCode.accountNotFound, errorOf(() -> auth.signIn("nobody@example.com", "right")));
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        Profile profile = api(Profile.class, auth.registerWithName("di@example.com", "Di", "old").getToken());

        assertEquals(ApiErrorCode.passwordDoesNotMatch, errorOf(() -> profile.changePassword("wrong", "new")));
        profile.changePassword("old", "new");

        assertEquals(ApiErrorCode.passwordDoesNotMatch, errorOf(() -> auth.signIn("di@example.com", "old")));
        assertNotNull(auth.signIn("di@example.com", "new").getToken());
    }

    @Test
    public void forgotPasswordBySmsCode() {
        errorOf(() -> auth.registerWithName("+40744000222", "Ed", "lost"));
        assertEquals(ApiErrorCode.pendingVerification, errorOf(() -> auth.resetPasswordRequest("+40744000222")));
        String code = server.lastCode("+40744000222");

        assertEquals(ApiErrorCode.wrongValidationCode, errorOf(() -> auth.resetPasswordAttempt("+40744000222", code + "1", "found")));
        assertNotNull(auth.resetPasswordAttempt("+40744000222", code, "found").getToken());
        assertNotNull(auth.signIn("+40744000222", "found").getToken());
        assertEquals(ApiErrorCode.identityNotFound, errorOf(() -> auth.resetPassword("nobody@example.com")));
    }

    @Test
    public void aSessionIsRefreshedReusedAndEndedByItsToken() {
        ApiToken first = auth.registerWithName("fa@example.com", "Fa", "pw");
        Profile profile = api(Profile.class, first.getToken());

        assertEquals(first.getToken(), profile.refreshApiAccess().getToken());
        ApiToken again = auth.signInByToken(first.getToken(), first.getAccountId());
        assertNotEquals(first.getToken(), again.getToken());
        profile.signOut();

        assertEquals(ApiErrorCode.tokenNotFound, errorOf(profile::refreshApiAccess));
        assertEquals(ApiErrorCode.tokenNotFound, errorOf(() -> auth.signInByToken(first.getToken(), first.getAccountId())));
    }
}
