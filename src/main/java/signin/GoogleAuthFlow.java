/*
 * Runs a Google OAuth authorization-code sign-in inside a WebView dialog and hands the code, or an
 * error, to a caller's callback. prepare builds the request URL and stores it, with the redirect
 * URI and the callback, under the object's lock. show, on the UI thread, then takes each stored
 * value once and opens an AuthDialog, so prepare must come first and each prepare allows one show.
 * The dialog loads the URL with a filtered user agent through AuthWebViewClient, which watches
 * navigations for the approval or redirect URL and reads the code from its query. The result
 * passes up three callbacks (client, dialog, flow), and each clears its reference after use, so at
 * most one result reaches the caller per dialog; dismissing early reports a cancellation, and
 * every dismissal clears WebView cookies.
 */
package signin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.fenlerel.base.R;
import com.fenlerel.office.ui.OfficeDialog;

import util.AppUtils;
import app.util.ActivityHelper;
import app.utils.AssertHelper;
import signin.result.AuthFailure;
import signin.result.AuthResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleAuthFlow {
    /**
     * Dialog hosting the sign-in WebView; it forwards the client's result once to authCallback and
     * turns a dismissal without a result into a cancellation.
     */
    private static class AuthDialog extends OfficeDialog {
        @NonNull
        private final String authUrl;
        @NonNull
        private final String redirectUri;
        @Nullable
        private AuthCallback authCallback;

        public AuthDialog(Context context, @NonNull String urlString, @NonNull String redirectUri, @Nullable AuthCallback callback) {
            super(context);

            this.authUrl = urlString;
            this.redirectUri = redirectUri;
            this.authCallback = callback;

            // dismissListener is declared further down, but instance field initializers run right
            // after super(context), so it is already non-null here.
            setOnDismissListener(dismissListener);
            setCancelable(true);
            // Back press or a touch outside cancels the dialog, which dismisses it and so reports
            // a cancellation through onDismissed.
            setCanceledOnTouchOutside(true);
            View customTitle = findViewById(R.id.custom_title);
            if (customTitle != null) {
                customTitle.setVisibility(View.GONE);
            }
            setContentView(R.layout.auth_web_dialog);
        }

        /**
         * Runs on every dismissal, so the next dialog's WebView starts without this sign-in's
         * cookies; API levels below 21 lack removeAllCookies, hence the older removeAllCookie.
         */
        private static void clearCookies(@NonNull Context context) {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookie();
            }
            else {
                cookieManager.removeAllCookies(null);
            }
            cookieSyncManager.sync();
        }

        /**
         * Given to AuthWebViewClient, so the client's result goes through finishWithResult and
         * dismisses the dialog.
         */
        @NonNull
        private final AuthCallback callback = (code, error) -> finishWithResult(code, error);

        private void finishWithResult(String code, Exception error) {
            dismiss();

            // onDismissed checks this same field, so clearing it after delivery keeps a delivered
            // result from being followed by a cancellation, and any later call here is dropped.
            AuthCallback currentCallback = authCallback;
            if (currentCallback == null) {
                return;
            }

            currentCallback.onResult(code, error);
            authCallback = null;
        }

        @NonNull
        private final DialogInterface.OnDismissListener dismissListener = dialog -> onDismissed(dialog);

        /**
         * Called for every dismissal, including the one finishWithResult triggers; cookies are
         * always cleared, but a null code with an AuthResult built from false is reported only if
         * nothing was delivered yet.
         */
        private void onDismissed(DialogInterface dialog) {
            clearCookies(getContext());

            if (authCallback == null) {
                return;
            }

            AuthResult result = new AuthResult(false);
            authCallback.onResult(null, result);
            authCallback = null;
        }

        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            WebView webView = findViewById(R.id.web_view);
            // Without a web_view in the layout nothing loads, and the caller only hears the
            // cancellation sent when the dialog is dismissed.
            if (webView == null) {
                AssertHelper.checkNow();
                return;
            }

            WebSettings settings = webView.getSettings();
            String userAgent = settings.getUserAgentString();
            // A new sanitizer is made because its matchers and builder are per-object state.
            String newUserAgent = UserAgentSanitizer.sanitize(new UserAgentSanitizer(), userAgent);
            settings.setUserAgentString(newUserAgent);
            settings.setJavaScriptEnabled(true);
            ProgressBar progressBar = findViewById(R.id.progress_bar);
            // The client reports to this dialog's callback, not the flow's, so the dialog is
            // dismissed before the caller sees the result.
            AuthWebViewClient client = new AuthWebViewClient(redirectUri, progressBar, callback);
            webView.setWebViewClient(client);
            webView.loadUrl(authUrl);
        }
    }

    /**
     * Rewrites a user agent without its Version/... parts and its wv tokens, keeping the rest in
     * order. Example: "Mozilla/5.0 (Linux; Android 10; wv) AppleWebKit/537.36 Version/4.0
     * Chrome/80" becomes "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 Chrome/80". Empty
     * input, nested or unbalanced parentheses, or input where nothing was removed give the fixed
     * "Mozilla/5.0 Google".
     */
    private static class UserAgentSanitizer {
        @NonNull
        private static final Pattern VERSION_PATTERN = Pattern.compile("Version/[\\d.]+");
        @NonNull
        private final Matcher versionMatcher = VERSION_PATTERN.matcher("");

        @NonNull
        private static final Pattern WEBVIEW_PATTERN = Pattern.compile("\\s*wv\\s*");
        @NonNull
        private final Matcher webViewMatcher = WEBVIEW_PATTERN.matcher("");

        /**
         * Stays null until the first kept part; tokenFound records that at least one part was
         * dropped.
         */
        @Nullable
        private StringBuilder builder = null;
        private boolean tokenFound = false;

        /**
         * Handles one whitespace-delimited part outside parentheses: an empty range is ignored, a
         * Version part is dropped and flagged, and anything else is appended after one space, so
         * whitespace runs collapse to a single space.
         */
        private void appendSegment(@NonNull String userAgent, int startPosition, int endPosition) {
            if (startPosition >= endPosition) {
                return;
            }

            String segment = userAgent.substring(startPosition, endPosition);
            versionMatcher.reset(segment);
            if (versionMatcher.matches()) {
                tokenFound = true;
                return;
            }

            if (builder == null) {
                builder = new StringBuilder();
            }
            else {
                builder.append(' ');
            }
            builder.append(segment);
        }
        /**
         * Handles one token inside parentheses, ended by ; or ), with its leading whitespace kept.
         * The first kept token opens the group with " (", later ones add ";" directly, so ";
         * Android 10" keeps its space. Returns whether the group still has no kept token; empty
         * and wv tokens return first unchanged, so a dropped first token passes the opening paren
         * to the next one.
         */
        private boolean appendToken(@NonNull String userAgent, int startPosition, int endPosition, boolean first) {
            if (startPosition >= endPosition) {
                return first;
            }

            String segment = userAgent.substring(startPosition, endPosition);
            webViewMatcher.reset(segment);
            if (webViewMatcher.matches()) {
                tokenFound = true;
                return first;
            }

            if (first) {
                if (builder == null) {
                    builder = new StringBuilder();
                }
                else {
                    builder.append(' ');
                }
                builder.append('(');
            }
            else {
                // first is false only after a token has been written, so builder is already set on
                // this path.
                if (builder == null) {
                    AssertHelper.checkNow();
                    throw new IllegalStateException();
                }
                builder.append(';');
            }
            builder.append(segment);
            return false;
        }
        private void appendCloseParen(boolean first) {
            if (first) {
                // The whole "(..)" token was filtered out. Do not add the close paren.
                return;
            }

            if (builder == null) {
                AssertHelper.checkNow();
                throw new IllegalStateException();
            }

            builder.append(')');
        }

        /**
         * Scans once in two modes: outside parentheses whitespace ends a segment, and inside them
         * ; or ) ends a token. A ( inside a group or a ) outside one gives up with the fixed
         * string.
         */
        @NonNull
        private String sanitizeUserAgent(@Nullable String userAgent) {
            int end = (userAgent == null ? 0 : userAgent.length());
            if (end < 1) {
                return "Mozilla/5.0 Google";
            }

            // Per-call state is reset, so one object can be used again in sequence.
            builder = null;
            tokenFound = false;
            int start = 0;
            boolean inParentheses = false;
            // True when the previous char ended a segment, so the next non-space char starts one;
            // it starts true so that index 0 opens the first segment.
            boolean endOfSegment = true;
            boolean firstToken = false;

            for (int i = 0; i < end; ++i) {
                char c = userAgent.charAt(i);

                if (inParentheses) {
                    if (c == '(') {
                        return "Mozilla/5.0 Google";
                    }
                    else if (c == ')' || c == ';') {
                        firstToken = appendToken(userAgent, start, i, firstToken);
                        start = i + 1;
                        if (c == ')') {
                            appendCloseParen(firstToken);
                            inParentheses = false;
                        }
                    }
                }
                else {
                    if (c == ')') {
                        return "Mozilla/5.0 Google";
                    }
                    else if (c == '(') {
                        inParentheses = true;
                        firstToken = true;
                        start = i + 1;
                        endOfSegment = false;
                    }
                    else {
                        // For a whitespace run, start moves to each space and appendSegment gets
                        // an empty range, which it ignores.
                        if (endOfSegment) {
                            start = i;
                        }
                        endOfSegment = Character.isWhitespace(c);
                        if (endOfSegment) {
                            appendSegment(userAgent, start, i);
                        }
                    }
                }
            }

            // An unclosed ( gives up; otherwise a segment reaching the end of the input still has
            // to be appended.
            if (inParentheses) {
                return "Mozilla/5.0 Google";
            }
            else if (!endOfSegment) {
                appendSegment(userAgent, start, end);
            }

            // The fixed string is used when every part was dropped (builder null) or when no
            // Version or wv part was found.
            if (builder == null || !tokenFound) {
                return "Mozilla/5.0 Google";
            }
            return builder.toString();
        }

        static String sanitize(UserAgentSanitizer client, String userAgent) {
            return client.sanitizeUserAgent(userAgent);
        }
    }

    /**
     * Shows the progress bar around page loads, stops at the approval or redirect URL to report
     * the code, reports load and SSL errors, and opens non-http(s) URLs outside the WebView. It
     * reports at most one result, clearing authCallback after the first.
     */
    private static class AuthWebViewClient extends WebViewClient {

        @NonNull
        private final String redirectUri;

        /**
         * Checked in this order; the first parameter present wins.
         */
        @NonNull
        private final static Collection<String> codeParameterNames = Collections.unmodifiableCollection(Arrays.asList("code", "approvalCode"));

        /**
         * Held weakly so this client alone does not keep the bar alive.
         */
        @Nullable
        private WeakReference<ProgressBar> progressBarRef;
        @Nullable
        private AuthCallback authCallback;

        public AuthWebViewClient(@NonNull String redirectUri, @Nullable ProgressBar progressBar, @Nullable AuthCallback callback) {
            this.redirectUri = redirectUri;
            setProgressBar(progressBar);
            this.authCallback = callback;
        }

        private void setProgressBar(@Nullable ProgressBar progressBar) {
            progressBarRef = (progressBar == null ? null : new WeakReference<>(progressBar));
        }
        @Nullable
        private ProgressBar getProgressBar() {
            WeakReference<ProgressBar> currentRef = progressBarRef;
            return (currentRef == null ? null : currentRef.get());
        }
        /**
         * Shows either the bar or the page; with no bar (none found or already collected) the page
         * simply stays visible.
         */
        private void setLoading(@NonNull WebView webView, boolean loading) {
            ProgressBar progressBar = getProgressBar();
            if (progressBar == null) {
                webView.setVisibility(View.VISIBLE);
                return;
            }

            if (loading) {
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
            else {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override public void onPageFinished(WebView view, String url) {
            setLoading(view, false);
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setLoading(view, true);
        }

        /**
         * Only the first error or result is reported: the description becomes an IOException
         * wrapped in AuthFailure, with a null code, and the dialog then dismisses itself through
         * finishWithResult.
         */
        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            setLoading(view, false);

            if (authCallback != null) {
                IOException error = new IOException(description);
                AuthFailure result = new AuthFailure(error);
                authCallback.onResult(null, result);
                authCallback = null;
            }
        }

        /**
         * The load is cancelled rather than continued, remembered SSL choices are cleared, and the
         * failure is reported like a load error using the SSL error's text.
         */
        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            view.clearSslPreferences();
            handler.cancel();
            onReceivedError(view, error.getPrimaryError(), error.toString(), error.getUrl());
        }

        /**
         * Tries code, then approvalCode. Otherwise a response value is parsed as a query string of
         * its own: for ...approval?response=code%3Dabc the decoded "code=abc" is put back on the
         * approval URL and parsed again, giving abc. Returns null when none is present.
         */
        @Nullable
        private static String extractAuthCode(@NonNull String urlString) {
            Uri uri = Uri.parse(urlString);
            for (String codeName: codeParameterNames) {
                String code = uri.getQueryParameter(codeName);
                if (code != null) {
                    return code;
                }
            }
// If the approval URL does not contain a separate code
// query parameter, try to parse it from the
// 'response' query parameter.
            String response = uri.getQueryParameter("response");
            if (response != null) {
                return extractAuthCode("https://accounts.google.com/o/oauth2/approval?" + response);
            }
            return null;
        }

        /**
         * Returning true keeps the WebView from loading the URL. The approval and redirect URLs
         * are matched by prefix; after a result was sent, later matches are still held back but
         * report nothing.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https://accounts.google.com/o/oauth2/approval")
                    || url.startsWith(redirectUri)) {
// Deliver the code
                if (authCallback != null) {
                    String codeString = extractAuthCode(url);
                    AuthResult result;
                    // A matching URL without a code reports the same AuthResult(false) that
                    // onDismissed uses.
                    if (codeString == null) {
                        result = new AuthResult(false);
                    }
                    else {
                        result = null;
                    }
                    authCallback.onResult(codeString, result);
                    authCallback = null;
                }
                return true;
            }
            else if (!URLUtil.isNetworkUrl(url)) {
// Launch URL activity.
                Uri uri = Uri.parse(url);
                // Non-http(s) URLs go to an ACTION_VIEW intent with NEW_TASK, and the WebView does
                // not load them.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityHelper.startActivityFromApp(intent);
                return true;
            }

// let webview continue
            return false;
        }
    }

    // Creates an HTTP transport and a JSON factory once when the class is loaded.
    static {
        new NetHttpTransport();
        new GsonFactory();
    }

    /**
     * In every shown path exactly one argument is non-null: the code on success, otherwise an
     * error.
     */
    public interface AuthCallback {
        @UiThread
        void onResult(@Nullable String authCodeString, @Nullable Exception error);
    }

    /**
     * Passed to each AuthDialog; deliverResult forwards through takeAuthCallback, which throws if
     * the stored callback was already used.
     */
    @NonNull
    private final AuthCallback callback = (codeString, error) -> deliverResult(codeString, error);

    @UiThread
    private void deliverResult(@Nullable String authCodeString, @Nullable Exception error) {
        AuthCallback callback = takeAuthCallback();
        callback.onResult(authCodeString, error);
    }

    /**
     * Set together by prepare and each taken once (read, then nulled) by the take methods, all
     * under this object's lock, so prepare may run on any thread.
     */
    @GuardedBy("this") @Nullable
    private String authUrl;
    @GuardedBy("this") @Nullable
    private String redirectUri;
    @GuardedBy("this") @Nullable
    private AuthCallback authCallback;

    @AnyThread
    public GoogleAuthFlow() {
        super();
        authUrl = null;
        authCallback = null;
        redirectUri = null;
    }

    /**
     * access_type=offline asks for a refresh token along with the code, approval_prompt=force
     * shows the consent screen each time, and login_hint is added only when given.
     */
    @AnyThread
    @NonNull
    private static String buildAuthUrl(@NonNull String clientID, @NonNull Collection<String> scopes,
                                       @NonNull String redirectUri, @Nullable String loginHint) {
        GoogleAuthorizationCodeRequestUrl requestUrl = new GoogleAuthorizationCodeRequestUrl(
                "https://accounts.google.com/o/oauth2/auth", clientID, redirectUri, scopes);
        requestUrl.setAccessType("offline");
        requestUrl.setApprovalPrompt("force");
        if (loginHint != null) {
            requestUrl.set("login_hint", loginHint);
        }
        return requestUrl.build();
    }

    /**
     * Take-once accessor: it returns the stored value and nulls it, and throws
     * IllegalStateException if prepare was not called or the value was already taken.
     */
    @AnyThread
    @NonNull
    private synchronized String takeAuthUrl() {
        String url = authUrl;
        if (url != null) {
            authUrl = null;
        }
        else {
            AssertHelper.checkNow();
            throw new IllegalStateException();
        }
        return url;
    }

    /**
     * Called when the result arrives rather than in show, so the caller's callback stays stored
     * while the dialog is open.
     */
    @AnyThread
    @NonNull
    private synchronized AuthCallback takeAuthCallback() {
        AuthCallback callback = authCallback;
        if (callback != null) {
            authCallback = null;
        }
        else {
            AssertHelper.checkNow();
            throw new IllegalStateException();
        }
        return callback;
    }

    @AnyThread
    @NonNull
    private synchronized String takeRedirectUri() {
        String uri = redirectUri;
        if (uri != null) {
            redirectUri = null;
        }
        else {
            AssertHelper.checkNow();
            throw new IllegalStateException();
        }
        return uri;
    }

    /**
     * Must follow prepare; it uses up the URL and redirect URI, so a second show without a new
     * prepare throws.
     */
    @UiThread
    public void show(@NonNull Activity activity) {
        String urlString = takeAuthUrl();
        String redirectUriString = takeRedirectUri();
        OfficeDialog dlg = new AuthDialog(activity, urlString, redirectUriString, callback);
        AppUtils.showDialog(dlg);
    }

    /**
     * The URL is built outside the lock, then all three fields are stored in one block, so show
     * never sees a mixed set; calling again before show replaces the pending values.
     */
    @AnyThread
    public void prepare(@NonNull String clientID, @NonNull Collection<String> scopes,
                        @NonNull String redirectUri, @Nullable String loginHint, @NonNull AuthCallback callback) {
        String urlString = buildAuthUrl(clientID, scopes, redirectUri, loginHint);
        synchronized (this) {
            authUrl = urlString;
            this.redirectUri = redirectUri;
            authCallback = callback;
        }
    }
}
