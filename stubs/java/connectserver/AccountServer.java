/*
 * Each POST body is split into a list-valued form and a last-value map, and the tkn header is held
 * in a ThreadLocal for that call only. The proxies that serve builds are given to CommandServer,
 * and each runs the method of the same name here by reflection. One Account sits under every alias
 * it owns in accounts and under each of its tokens in tokens, while codes holds verification codes
 * by alias and exchange codes mapped to an account id. A phone alias must be verified with its
 * code before signIn accepts it, but a new e-mail alias can sign in at once.
 */
package connectserver;

import com.fenlerel.connect.common.api.Applications;
import com.fenlerel.connect.common.api.Auth;
import com.fenlerel.connect.common.api.Connect;
import com.fenlerel.connect.common.api.Events;
import com.fenlerel.connect.common.api.Payments;
import com.fenlerel.connect.common.api.Profile;
import com.fenlerel.connect.common.api.Storage;
import com.fenlerel.connect.common.beans.AccountData;
import com.fenlerel.connect.common.beans.Alias;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.ConnectType;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.CommandServer;
import com.fenlerel.connect.common.util.params.Params;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import logging.FeatureFlags;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the account (connect) server, which can't be had. A small local HTTP server: it
 * takes the form POSTs that the client's command protocol sends (to /api and /events alike),
 * dispatches them through the project's own CommandServer to in-memory implementations of the
 * api interfaces (accounts, passwords, tokens, profiles, key/value data, events, device pings) and
 * answers with CommandServer's {result} or {code, error, payload}. An uploaded profile picture is served
 * at GET /picture/ID on the same address, which the profile names. Sign-in through Google, Facebook
 * or Apple can't be checked with them: the credential is read as a JWT naming the e-mail. No store
 * payment can be checked either, so none is registered. The caller's token comes in the
 * "tkn" header. Verification codes are random; a test reads them with lastCode. Commands it does
 * not serve answer wipError.
 * Start: AccountServer.start(url), or main; the address is the "account.server" setting.
 */
public class AccountServer {
    /** Where the server listens: the app's account.server setting, by default on this machine. */
    public static final String ADDRESS = FeatureFlags.getBaseUrl();
    static final long CODE_TIMEOUT_MS = 10 * 60 * 1000L;
    static final long TOKEN_LIFE_MS = 30 * 24 * 3600 * 1000L;

    private final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by alias
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>(); // alias or xchange code
    private final Map<String, String[]> pictures = new ConcurrentHashMap<>(); // content type and base64 content, by id
    private final List<Events.EventBean> events = new ArrayList<>();
    private final ThreadLocal<String> requestToken = new ThreadLocal<>();
    private final SecureRandom random = new SecureRandom();
    private final CommandServer server = new CommandServer(serve(Auth.class), serve(Connect.class),
            serve(Profile.class), serve(Storage.class), serve(Events.class), serve(Applications.class), serve(Payments.class));
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        System.out.println("account server stand-in at " + start(args.length > 0 ? args[0] : ADDRESS).getUrl());
    }

    public static AccountServer start(String url) throws IOException {
        URI uri = URI.create(url);
        AccountServer accountServer = new AccountServer();
        accountServer.http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        accountServer.http.createContext("/", accountServer::handle);
        accountServer.http.createContext("/picture/", accountServer::picture);
        accountServer.http.start();
        return accountServer;
    }

    public String getUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code sent to an e-mail address or phone number (by mail, SMS or link). */
    public String lastCode(String identity) {
        return codes.get(identity);
    }

    public synchronized List<Events.EventBean> getEvents() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                form.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                fields.put(key, value);
            }
        }
        requestToken.set(exchange.getRequestHeaders().getFirst("tkn"));
        byte[] response;
        try {
            response = server.execute(Params.simple(form), fields).getBytes(StandardCharsets.UTF_8);
        } finally {
            requestToken.remove();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    /** GET /picture/ID: a stored profile picture, whose address the profile hands out. */
    private void picture(HttpExchange exchange) throws IOException {
        String[] picture = pictures.get(exchange.getRequestURI().getPath().substring("/picture/".length()));
        byte[] body = picture == null ? null : Base64.getMimeDecoder().decode(picture[1]);
        if (picture != null)
            exchange.getResponseHeaders().set("Content-Type", picture[0]);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    /** An executor for CommandServer: each command runs the method of this class with its name. */
    private Object serve(Class<?> api) {
        return Proxy.newProxyInstance(api.getClassLoader(), new Class[]{api}, (proxy, method, args) -> {
            Method own;
            try {
                own = AccountServer.class.getDeclaredMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new ApiException(ApiErrorCode.wipError, method.getName() + " is not served by the stand-in");
            }
            try {
                return own.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private static class Account {
        final String id = UUID.randomUUID().toString();
        final Map<String, Alias> aliases = new LinkedHashMap<>();
        final Map<String, AccountData> data = new ConcurrentHashMap<>();
        final Map<String, AccountData> common = new ConcurrentHashMap<>();
        String name;
        String password;
        String picture;
        long connectType;
    }

    // ----- identities, codes and tokens

    private static boolean isPhone(String identity) {
        return identity.matches("[+0-9][0-9 ()-]*");
    }

    /** Checks the form of an e-mail address or a phone number (with its country code). */
    private static String checkIdentity(String identity) {
        if (identity == null || !(isPhone(identity) || identity.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
            throw new ApiException(ApiErrorCode.invalidEmail);
        if (isPhone(identity) && !identity.matches("\\+[1-9][0-9]{6,14}"))
            throw new ApiException(ApiErrorCode.phoneMissingCodeOrWrongFormat);
        return isPhone(identity) ? "phone" : "email";
    }

    private Account find(String idOrAlias) {
        Account account = accounts.get(idOrAlias);
        if (account == null)
            account = accounts.values().stream().filter(a -> a.id.equals(idOrAlias)).findFirst().orElse(null);
        if (account == null)
            throw new ApiException(ApiErrorCode.identityNotFound);
        return account;
    }

    private Account user() {
        String token = requestToken.get();
        Account account = token == null ? null : tokens.get(token);
        if (account == null)
            throw new ApiException(ApiErrorCode.tokenNotFound);
        return account;
    }

    /** Sends a new code; a phone number answers pendingVerification with the code's timeout. */
    private void sendCode(String alias) {
        codes.put(alias, String.format("%06d", random.nextInt(1000000)));
        if (isPhone(alias))
            throw new ApiException(ApiErrorCode.pendingVerification, "code sent", ApiException.TIMEOUT, String.valueOf(CODE_TIMEOUT_MS));
    }

    private void checkCode(String alias, String code) {
        if (code == null || !code.equals(codes.get(alias)))
            throw new ApiException(ApiErrorCode.wrongValidationCode);
        codes.remove(alias);
    }

    private void addAlias(Account account, String alias) {
        Account other = accounts.get(alias);
        if (other != null && other != account && other.aliases.get(alias).getStatus() == Alias.Verified.yes)
            throw new ApiException(ApiErrorCode.identityAlreadyExists);
        String type = checkIdentity(alias);
        account.aliases.put(alias, new Alias(alias, type, true, false,
                type.equals("email") ? Alias.Verified.noButCanLogin : Alias.Verified.no));
        accounts.put(alias, account);
    }

    private void validate(Account account, String alias) {
        account.aliases.get(alias).setStatus(Alias.Verified.yes);
    }

    private ApiToken token(Account account, String token, boolean isNew) {
        tokens.put(token, account);
        ApiToken apiToken = new ApiToken();
        apiToken.setToken(token);
        apiToken.setAccountId(account.id);
        apiToken.setExpiresInMs(TOKEN_LIFE_MS);
        apiToken.setProfile(profile(account));
        apiToken.setVerified(account.aliases.values().stream().anyMatch(a -> a.getStatus() == Alias.Verified.yes));
        apiToken.setUserNew(isNew);
        return apiToken;
    }

    private ApiToken token(Account account) {
        return token(account, UUID.randomUUID().toString(), false);
    }

    private static UserProfile profile(Account account) {
        UserProfile profile = new UserProfile();
        profile.setIdentityId(account.id);
        profile.setName(account.name);
        profile.setProfilePic(account.picture);
        profile.setConnectType(account.connectType);
        profile.setAliases(new ArrayList<>(account.aliases.values()));
        for (Alias alias : account.aliases.values()) {
            if (alias.getType().equals("email") && !profile.getHasEmail()) {
                profile.setEmail(alias.getAlias());
                profile.setHasEmail(true);
            } else if (alias.getType().equals("phone") && !profile.getHasPhoneNumber()) {
                profile.setPhoneNumber(alias.getAlias());
                profile.setHasPhoneNumber(true);
            }
        }
        return profile;
    }

    // ----- Auth

    ApiToken registerWithName(String identity, String name, String password) {
        Account account = new Account();
        account.name = name;
        account.password = password;
        account.connectType = ConnectType.custom;
        addAlias(account, identity);
        sendCode(identity);
        return token(account, UUID.randomUUID().toString(), true);
    }

    ApiToken signIn(String identity, String password) {
        Account account = accounts.get(identity);
        if (account == null)
            throw new ApiException(ApiErrorCode.accountNotFound);
        if (account.aliases.get(identity).getStatus() == Alias.Verified.no)
            throw new ApiException(ApiErrorCode.identityNotValidatedYet);
        if (!Objects.equals(account.password, password))
            throw new ApiException(ApiErrorCode.passwordDoesNotMatch);
        return token(account);
    }

    ApiToken signInByToken(String token, String accountId) {
        Account account = tokens.get(token);
        if (account == null || !(account.id.equals(accountId) || account.aliases.containsKey(accountId)))
            throw new ApiException(ApiErrorCode.tokenNotFound);
        return token(account);
    }

    ApiToken verifyPhoneNumber(String phone, String code) {
        Account account = find(phone);
        checkCode(phone, code);
        validate(account, phone);
        return token(account);
    }

    Void verify(String accountId, String code) {
        Account account = find(accountId);
        for (String alias : account.aliases.keySet()) {
            if (code != null && code.equals(codes.get(alias))) {
                checkCode(alias, code);
                validate(account, alias);
                return null;
            }
        }
        throw new ApiException(ApiErrorCode.wrongValidationCode);
    }

    Void resendValidation(String identity) {
        if (find(identity).aliases.get(identity).getStatus() == Alias.Verified.yes)
            throw new ApiException(ApiErrorCode.identityAlreadyValidated);
        sendCode(identity);
        return null;
    }

    Void resendValidationAfterReset(String identity) {
        return resendValidation(identity);
    }

    Void resetPassword(String identity) {
        find(identity);
        sendCode(identity);
        return null;
    }

    Void resetPasswordRequest(String identity) {
        return resetPassword(identity);
    }

    ApiToken resetPasswordAttempt(String identity, String code, String password) {
        Account account = find(identity);
        checkCode(identity, code);
        account.password = password;
        validate(account, identity);
        return token(account);
    }

    // ----- Connect: the provider's ID token, code or access token, read as a JWT; metadata may add e-mail and name

    private ApiToken connect(long type, String credential, Map<String, String> metadata) {
        Map<String, Object> claims = new HashMap<>();
        String[] parts = credential.split("\\.");
        try {
            if (parts.length == 3)
                claims.putAll(CommandServer.MAPPER.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class));
        } catch (IOException | IllegalArgumentException e) {
            // not a JWT: no e-mail
        }
        if (metadata != null)
            claims.putAll(metadata);
        if (claims.get(Connect.METADATA_KEY_EMAIL) == null)
            throw new ApiException(ApiErrorCode.couldNotLoadEmail);
        String email = String.valueOf(claims.get(Connect.METADATA_KEY_EMAIL));
        Account account = accounts.get(email);
        boolean isNew = account == null;
        if (isNew) {
            account = new Account();
            account.name = (String) claims.get(Connect.METADATA_KEY_NAME);
            addAlias(account, email);
        }
        validate(account, email);
        account.connectType = type;
        return token(account, UUID.randomUUID().toString(), isNew);
    }

    ApiToken connectById(long type, String idToken) {
        return connect(type, idToken, null);
    }

    ApiToken connectByXchangeCode(long type, String code) {
        return connect(type, code, null);
    }

    ApiToken connectByXchangeCode(long type, String code, Map<String, String> metadata) {
        return connect(type, code, metadata);
    }

    ApiToken connectByWebXchangeCode(long type, String code) {
        return connect(type, code, null);
    }

    ApiToken connectByToken(long type, String token) {
        return connect(type, token, null);
    }

    // ----- Profile

    UserProfile loadUserProfile() {
        return profile(user());
    }

    UserProfile updateName(String name) {
        user().name = name;
        return loadUserProfile();
    }

    UserProfile saveProfilePicture(String content, String contentType) {
        if (contentType == null || !contentType.startsWith("image/"))
            throw new ApiException(ApiErrorCode.errorParamParsing, "not an image");
        String id = UUID.randomUUID().toString();
        pictures.put(id, new String[]{contentType, content});
        user().picture = getUrl() + "/picture/" + id;
        return loadUserProfile();
    }

    UserProfile removeProfilePicture() {
        user().picture = null;
        return loadUserProfile();
    }

    Void changePassword(String oldPassword, String newPassword) {
        Account account = user();
        if (!Objects.equals(account.password, oldPassword))
            throw new ApiException(ApiErrorCode.passwordDoesNotMatch);
        account.password = newPassword;
        return null;
    }

    ApiToken saveEmail(String address) {
        addAlias(user(), address);
        sendCode(address);
        return token(user(), requestToken.get(), false);
    }

    ApiToken savePhoneNumber(String number) {
        return saveEmail(number);
    }

    ApiToken verifyNumberAfterSave(String number, String secret) {
        checkCode(number, secret);
        validate(user(), number);
        return token(user(), requestToken.get(), false);
    }

    ApiToken deleteEmail(String address) {
        Account account = user();
        if (account.aliases.remove(address) == null)
            throw new ApiException(ApiErrorCode.identityNotFound);
        accounts.remove(address);
        return token(account, requestToken.get(), false);
    }

    ApiToken deletePhoneNumber(String number) {
        return deleteEmail(number);
    }

    Void resendValidationAfterSaveAlias(String alias) {
        user();
        return resendValidation(alias);
    }

    Void signOut() {
        user();
        tokens.remove(requestToken.get());
        return null;
    }

    ApiToken refreshApiAccess() {
        return token(user(), requestToken.get(), false);
    }

    String issueXChangeCode(String application) {
        String code = UUID.randomUUID().toString();
        codes.put(code, user().id);
        return code;
    }

    // ----- Storage: key/value data, the app's own and the common entries

    private static List<AccountData> load(Map<String, AccountData> data, List<String> keys) {
        List<AccountData> result = new ArrayList<>();
        for (AccountData entry : data.values())
            if (keys == null || keys.isEmpty() || keys.contains(entry.getKey()))
                result.add(entry);
        return result;
    }

    private static Long update(Map<String, AccountData> data, Storage.ActionsBatch actions) {
        long now = System.currentTimeMillis();
        for (Storage.Action action : actions.getActions()) {
            if (action.getType() == Storage.ActionType.remove)
                data.remove(action.getKey());
            else
                data.put(action.getKey(), new AccountData(action.getKey(), action.getData(), new Date(now)));
        }
        return now;
    }

    List<AccountData> batchLoad(List<String> keys) {
        return load(user().data, keys);
    }

    List<AccountData> batchLoadCommon(List<String> keys) {
        return load(user().common, keys);
    }

    Long batchUpdate(Storage.ActionsBatch actions) {
        return update(user().data, actions);
    }

    Long batchUpdateCommon(Storage.ActionsBatch actions) {
        return update(user().common, actions);
    }

    // ----- Events and Applications

    synchronized Void logEvents(List<Events.EventBean> beans) {
        events.addAll(beans);
        return null;
    }

    Map<String, Payments.SavePaymentResult> savePayments(List<Payments.PaymentIn> payments) {
        Map<String, Payments.SavePaymentResult> results = new HashMap<>();
        for (Payments.PaymentIn payment : payments)
            results.put(payment.getId(), new Payments.SavePaymentResult(Payments.SavePaymentResult.Status.invalidPayment));
        return results;
    }

    Void pingDevice() {
        return null;
    }

    Void saveDeviceInfo(HashMap<String, String> info) {
        return null;
    }
}
