/*
 * Broadcasts account events inside the app process: send() stamps an Intent with the event's
 * action name and posts it through one LocalBroadcastManager bound to the application instance.
 * Each enum constant builds its action name once, as the package name, a dot and the constant's
 * name.
 */
package app.account;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.utils.AssertHelper;

import com.fenlerel.android.BaseApplication;

public class AccountNotifier {

    public static final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());

    /**
     * The passed Intent is reused and its action overwritten, so it must arrive without one; null
     * yields a new empty Intent.
     */
    public static void send(@NonNull AccountEvent event, @Nullable Intent extras) {
        if (extras == null) {
            extras = new Intent();
        } else {
            AssertHelper.check(extras.getAction() == null);
        }

        extras.setAction(AccountEvent.actionNameOf(event));
        broadcastManager.sendBroadcast(extras);
    }

    public enum AccountEvent {
        TOKEN_UPDATED,
        USER_CHANGED,
        API_ERROR;

        private final String actionName;

        AccountEvent() {
            actionName = BaseApplication.getInstance().getPackageName() + "." + name();
        }

        @NonNull
        static String actionNameOf(AccountEvent event) {
            return event.actionName;
        }
    }
}
