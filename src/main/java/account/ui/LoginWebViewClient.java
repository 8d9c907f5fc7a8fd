/*
 * Intercepts page loads in the sign-in WebView. It turns the one URL that starts with the redirect
 * prefix into a callback and keeps that URL from loading.
 */
package account.ui;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import signin.result.AuthResult;

/**
 * Watches a web sign-in for its redirect: the redirect's "code" (and "user", when given) end the
 * sign-in; a redirect without a code is a refusal.
 */
class LoginWebViewClient extends WebViewClient {
    private final WebLoginDialog.ResultCallback callback;
    private final String redirect;

    LoginWebViewClient(WebLoginDialog.ResultCallback callback, String redirect) {
        this.callback = callback;
        this.redirect = redirect;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // A null redirect, or any other URL, lets the WebView load the page normally; matching is
        // a plain prefix test on the full URL string.
        if (redirect == null || !url.toString().startsWith(redirect)) {
            return false;
        }
        String code = url.getQueryParameter("code");
        if (code != null) {
            // user is null when the redirect carries no such parameter.
            callback.onSuccess(code, url.getQueryParameter("user"));
        } else {
            callback.onFailure(new AuthResult(false));
        }
        // Returning true stops the WebView from loading the redirect itself, on success and on
        // refusal alike.
        return true;
    }
}
