/*
 * Decides whether an auth failure reply is consumed here. It acts only when the application
 * exists, its data store is a ConnectFacade and a user is signed in, and then calls
 * refreshUserAndNotify.
 */
package account;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.common.io.ApiErrorCode;

import app.connect.client.ConnectFacade;

/**
 * Reacts to replies that say the stored credentials are no longer valid.
 */
public class TokenManager {

    /**
     * Signs the current user out when the server no longer knows the token; true when someone was
     * signed out, so the reply is handled here.
     */
    public static boolean onAuthError(boolean cached, ApiErrorCode code) {
        BaseApplication app = BaseApplication.getInstance();
        // With no application instance, or a data store of another type, false leaves the reply to
        // the caller.
        if (app == null || !(BaseApplication.getDataStore() instanceof ConnectFacade)) {
            return false;
        }
        ConnectManager connect = ((ConnectFacade) BaseApplication.getDataStore()).getConnect();
        // With nobody signed in there is no one to drop, so the reply is not handled here.
        if (connect.getUser() == null) {
            return false;
        }
        connect.refreshUserAndNotify(true, true, null);
        return true;
    }
}
