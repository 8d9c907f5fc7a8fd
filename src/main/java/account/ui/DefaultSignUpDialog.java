/*
 * Sign-up dialog that adds no behaviour to SignUpDialog and only exposes a public constructor with
 * the same argument order.
 */
package account.ui;

import com.fenlerel.connect.client.connect.ConnectManager;

public class DefaultSignUpDialog extends SignUpDialog{
    public DefaultSignUpDialog(ConnectManager connectClient, String trackingName, int theme, boolean cancelable, SignUpDialog dialog) {
        super(connectClient, trackingName, theme, cancelable, dialog);
    }
}
