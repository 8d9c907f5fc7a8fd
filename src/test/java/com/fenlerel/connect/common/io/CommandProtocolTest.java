/*
 * Runs the command protocol in one process: CommandClient builds a form from an API method and its
 * arguments, CommandServer dispatches the form to proxy implementations of Auth and Events, and
 * CommandClient decodes the reply or throws ApiException. The proxies record every argument they
 * receive into received, which the tests compare afterwards. JUnit makes a new instance for each
 * test, so received and the server start empty every time. Some tests build the form by hand to
 * reach error paths the client would not produce.
 */
package com.fenlerel.connect.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlerel.connect.common.api.Auth;
import com.fenlerel.connect.common.api.Events;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.PlatformsInfo;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.util.params.Params;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The command protocol end to end in one process: CommandClient's form, CommandServer's dispatch, CommandClient's decoding. */
public class CommandProtocolTest {

    /** What the server-side executors were called with. */
    private final List<Object> received = new ArrayList<>();

    /**
     * The Auth proxy returns a token whose account id is the first argument, unless the second
     * argument is "wrong". In that case it throws pendingVerification with a TIMEOUT payload of
     * "60000". The Events proxy records each element of the list it is given.
     */
    private final CommandServer server = new CommandServer(
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Auth.class}, (proxy, method, args) -> {
                received.addAll(Arrays.asList(args));
                // For signIn, args[1] is the second parameter, which is the secret.
                if (args[1].equals("wrong"))
                    throw new ApiException(ApiErrorCode.pendingVerification, "", ApiException.TIMEOUT, "60000");
                ApiToken token = new ApiToken();
                token.setAccountId((String) args[0]);
                return token;
            }),
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Events.class}, (proxy, method, args) -> {
                received.addAll((List<?>) args[0]);
                return null;
            }));

    /** Sends a call the way the client encodes it and decodes the server's answer for it. */
    private Object call(Method method, Object... args) throws Throwable {
        Map<String, List<String>> form = new HashMap<>();
        // The client yields one string per parameter, while Params.simple takes lists, so each
        // value is wrapped in a one-element list, as a form field would arrive.
        CommandClient.buildRequestEntity(method, args).getParameters().forEach((k, v) -> form.put(k, Arrays.asList(v)));
        // resolveBody turns the server's reply into the method's return type, or throws the error
        // that the reply carries.
        return CommandClient.resolveBody(server.execute(Params.simple(form), new HashMap<>()), method);
    }

    private static Method method(Class<?> api, String name) {
        // The first method with the given name is returned, and get() throws if there is none.
        return Arrays.stream(api.getMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
    }

    @Test
    public void aCommandReachesItsMethodWithItsParametersAndReturnsTheTypedResult() throws Throwable {
        ApiToken token = (ApiToken) call(method(Auth.class, "signIn"), "user@example.com", "secret");

        assertEquals("user@example.com", token.getAccountId());
        // The arguments arrive in declaration order and are the only ones recorded in this test.
        assertEquals(Arrays.asList("user@example.com", "secret"), received);
        Map<String, String> form = CommandClient.buildRequestEntity(method(Auth.class, "signIn"), new Object[]{"a@b.c", "p"}).getParameters();
        assertEquals("sign-in", form.get("command"));
        assertEquals("auth", form.get("path"));
        // Parameter values are JSON-encoded, so a string arrives wrapped in quotes.
        assertEquals("\"a@b.c\"", form.get("identity"));
    }

    @Test
    public void aZippedParameterArrivesWholeAndAnUnzippedOneToo() throws Throwable {
        Map<String, String> payload = new HashMap<>();
        payload.put("account_id", "42");
        List<Events.EventBean> events = Arrays.asList(new Events.EventBean("active", payload, new Date(5)));
        // logEvents returns nothing, so the decoded reply is null.
        assertEquals(null, call(method(Events.class, "logEvents"), events));
        Map<String, List<String>> form = new HashMap<>();
        form.put("path", Arrays.asList("events"));
        form.put("command", Arrays.asList("log-events"));
        // The call above sent events as the client encodes them; this request sends the same list
        // as plain JSON, so the server must decode both forms.
        form.put("events", Arrays.asList(CommandServer.MAPPER.writeValueAsString(events)));
        server.execute(Params.simple(form), new HashMap<>());

        // Each request carried one event, so two requests leave two entries.
        assertEquals(2, received.size());
        for (Object bean : received) {
            assertEquals("active", ((Events.EventBean) bean).getName());
            assertEquals("42", ((Events.EventBean) bean).getPayload().get("account_id"));
        }
    }

    @Test
    public void anErrorComesBackAsApiExceptionWithItsCodeAndPayload() throws Throwable {
        try {
            call(method(Auth.class, "signIn"), "user@example.com", "wrong");
            fail();
        } catch (ApiException e) {
            assertEquals(ApiErrorCode.pendingVerification, e.getApiErrorCode());
            // The payload keeps the timeout value under its key as the string "60000".
            assertEquals("60000", e.getPayload().get(ApiException.TIMEOUT));
        }
    }

    @Test
    public void unknownCommandsAndUnreadableParametersAreErrors() {
        Map<String, List<String>> form = new HashMap<>();
        form.put("path", Arrays.asList("auth"));
        form.put("command", Arrays.asList("no-such-command"));
        // A command the path does not have is reported as serverError.
        assertEquals(ApiErrorCode.serverError, errorOf(form));
        form.put("command", Arrays.asList("sign-in"));
        // With a known command, identity text that is not valid JSON is reported as
        // errorParamParsing instead.
        form.put("identity", Arrays.asList("{not json"));
        assertEquals(ApiErrorCode.errorParamParsing, errorOf(form));
    }

    private ApiErrorCode errorOf(Map<String, List<String>> form) {
        try {
            CommandClient.resolveBody(server.execute(Params.simple(form), new HashMap<>()), method(Auth.class, "signIn"));
            // Null means the reply decoded without error. Any throwable other than ApiException
            // fails the test.
            return null;
        } catch (ApiException e) {
            return e.getApiErrorCode();
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aCodeTheClientDoesNotKnowIsNotTakenForAnother() {
        try {
            // The code field holds the JSON string "someNewCode", which no ApiErrorCode matches.
            // An ApiException here would mean it was read as some other code, so only a different
            // throwable passes.
            CommandClient.resolveBody("{\"code\":\"\\\"someNewCode\\\"\"}", method(Auth.class, "signIn"));
            fail();
        } catch (ApiException e) {
            fail("read as " + e.getApiErrorCode());
        } catch (Throwable expected) {
        }
    }

    @Test
    public void aStoredTokenIsReadBackAndUnknownPropertiesAreSkipped() throws Exception {
        ApiToken token = new ApiToken();
        token.setToken("t1");
        UserProfile profile = new UserProfile();
        profile.setName("Ana");
        token.setProfile(profile);
        token.setPlatformsInfo(new PlatformsInfo());
        token.getPlatformsInfo().put("android", new Date(7));

        String json = CommandServer.MAPPER.writeValueAsString(token);
        // The serialised token carries a customProfile property.
        assertTrue(json.contains("customProfile"));
        // replaceFirst adds an unknown property right after the opening brace, and reading must
        // skip it and keep the rest.
        ApiToken read = CommandServer.MAPPER.readValue(json.replaceFirst("\\{", "{\"addedLater\":1,"), ApiToken.class);

        assertEquals("t1", read.getToken());
        assertEquals("Ana", read.getProfile().getName());
        assertEquals(new Date(7), read.getPlatformsInfo().get("android"));
    }
}
