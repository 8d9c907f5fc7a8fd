/*
 * Dialog hosting a WebView that shows a web login page. The caller's callback is wrapped, so
 * either result dismisses the dialog, forwards the result and clears the callback field. The
 * dismiss listener reports a failure with AuthResult(false) only while that field is still set, so
 * closing the dialog by hand ends as a failure. onCreate turns on JavaScript, installs
 * LoginWebViewClient with the wrapper and referrer, toggles the progress view, and loads the URL.
 */
package account.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import signin.result.AuthResult;
import app.utils.AssertHelper;
import app.utils.ViewUtils;
import com.fenlerel.connect.client.R;
import com.fenlerel.office.ui.OfficeDialog;

public class WebLoginDialog extends OfficeDialog {
    public interface ResultCallback {
        void onSuccess(String id, String name);

        void onFailure(Exception exception);
    }

    private String loginUrl;
    private ResultCallback callback;
    private String referrer;

    public WebLoginDialog(Context context, @NonNull String loginUrl, String referrer, ResultCallback callback) {
        super(context);

        this.loginUrl = loginUrl;
        this.referrer = referrer;
        this.callback = callback;
        // Each wrapper method dismisses before forwarding; the dismiss listener is delivered later
        // through the dialog's handler, by which time the field is null, so a result is not
        // followed by an extra failure.
        this.callback = new ResultCallback() {
            @Override
            public void onSuccess(String id, String name) {
                WebLoginDialog.this.dismiss();
                callback.onSuccess(id, name);
                WebLoginDialog.this.callback = null;
            }

            @Override
            public void onFailure(Exception exception) {
                WebLoginDialog.this.dismiss();
                callback.onFailure(exception);
                WebLoginDialog.this.callback = null;
            }
        };

        setOnDismissListener(this::onDialogDismissed);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        View toolbar = findViewById(R.id.z0);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        setContentView(R.layout.web_login_dialog);
        setContentLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Only an unfinished login reaches onFailure here, such as a back press or a tap outside the
     * dialog.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        if (callback != null) {
            callback.onFailure(new AuthResult(false));
        }
        callback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = findViewById(R.id.K0);
        View progressView = findViewById(R.id.d);

        if (webView != null) {
            WebSettings settings = webView.getSettings();
            String userAgentString = settings.getUserAgentString();
            settings.setUserAgentString(userAgentString);

            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Receives the wrapper set in the constructor, so results from the page also close the
            // dialog.
            webView.setWebViewClient(new LoginWebViewClient(callback, referrer));
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage msg) {
                    // Each page console message is logged at priority 4 (Log.INFO), and returning
                    // true marks it handled.
                    android.util.Log.println(4, "AppleWebView", "Log." + msg.messageLevel() + " " + msg.message() + " -- From line "
                            + msg.lineNumber() + " of " + msg.sourceId());
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The progress view stays visible until the page reports 100 percent.
                    if (newProgress < 100) {
                        ViewUtils.showView(progressView);
                    } else {
                        ViewUtils.hideView(progressView);
                    }
                }
            });
            webView.loadUrl(loginUrl);
        } else {
            AssertHelper.checkNow();
        }
    }
}
