/*
 * Drives the inherited connect manager against the inherited test server through sign-up, sign-in,
 * password reset, token refresh, restart, data sync, device ping, events and push. Requests answer
 * through ErrorCallback, where a null error means success. Each step waits with await for a
 * condition.
 */
package account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.android.TestApp;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.push.PushListenerService;
import com.fenlerel.connect.common.api.Events;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import api.result.ErrorCallback;
import app.account.AccountNotifier;
import app.connect.client.AccountDataSync;
import app.ui.SingletonInstance;
import logging.FeatureFlags;
import network.QueueProvider;
import login.LoginUtils;
import login.SyncedStore;
import prefs.PrefsHelper;

/** The session's jobs through ConnectManager, as the dialogs and the app's services call it. */
public class AccountJobsTest extends AccountTestBase {
    /**
     * Holds the latest callback answer; only one request can be awaited at a time, since answer()
     * overwrites it.
     */
    private Object result;

    private ErrorCallback answer() {
        // The sentinel is the interned literal "pending". Because awaitAnswer compares by
        // reference against that same object, a stored null error, meaning success, also ends the
        // wait.
        result = "pending";
        return (error, handled) -> result = error;
    }

    private Object awaitAnswer() throws Exception {
        await(() -> result != "pending");
        return result;
    }

    private void signUp(String identity, String password) throws Exception {
        connect.signUpWithName(identity, password, "Ana", answer(), null);
        awaitAnswer();
    }

    @Test
    public void tokenIsRefreshedBeforeItExpires() throws Exception {
        signUp("ana@example.com", "pass1");
        await(() -> connect.isLoggedIn());
        long expiry = connect.getUser().getTokenAndExpiration().getExpirationTime();
        // Lets the wall clock move on, so a token issued after the idle has a strictly later
        // expiry than the one recorded.
        Thread.sleep(5);
        // the refresh is due ten minutes before the 30 days of the token run out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(30));
        // Idling the main Looper runs every delayed job due within those 30 days, including the
        // scheduled refresh; the wait then needs a later expiry.
        await(() -> connect.isLoggedIn() && connect.getUser().getTokenAndExpiration().getExpirationTime() > expiry);
    }

    @Test
    public void sessionSurvivesARestart() throws Exception {
        signUp("ana@example.com", "pass1");
        await(() -> connect.isLoggedIn());
        // A second manager built on the same preferences models a restart: after onResume it must
        // restore the stored session, and it must reach the same account id.
        ConnectManager restarted = new ConnectManager(SingletonInstance.INSTANCE, BaseApplication.getInstance().getPreferences());
        restarted.onResume();
        await(restarted::isLoggedIn);
        assertEquals(connect.getAccountId(), restarted.getAccountId());
    }

    @Test
    public void emailLinkVerifiesTheAddress() throws Exception {
        signUp("ana@example.com", "pass1");
        // The login url with the new account id and the code the server issued at sign-up as query
        // parameters.
        String link = FeatureFlags.getLoginUrl() + "?aid=" + connect.getAccountId() + "&code=" + server.lastCode("ana@example.com");
        Robolectric.buildActivity(signin.CredentialActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // The server clearing its last code shows the link was used. Signing in again then fetches
        // a token that carries the verified state.
        await(() -> server.lastCode("ana@example.com") == null);
        connect.signIn("ana@example.com", "pass1", answer(), null);
        assertNull(awaitAnswer());
        assertTrue(connect.getUser().getTokenAndExpiration().isVerified());
    }

    @Test
    public void forgotPasswordBySmsCode() throws Exception {
        connect.signUpWithName("+441234567890", "pass1", "Ana", answer(), null);
        awaitAnswer();
        connect.requestResetPassword("+441234567890", answer());
        awaitAnswer();
        // The reset uses the code the server sent to the phone identity and leaves the user signed
        // in, as the next assertion checks.
        connect.resetPasswordWithToken("+441234567890", server.lastCode("+441234567890"), "pass2", answer(), null);
        assertNull(awaitAnswer());
        assertTrue(connect.isLoggedIn());
        // Signing out and back in with the new password shows the change was stored, not only held
        // in the session.
        connect.signOut(null, null);
        await(() -> !connect.isLoggedIn());
        connect.signIn("+441234567890", "pass2", answer(), null);
        assertNull(awaitAnswer());
    }

    @Test
    public void forgotPasswordByMail() throws Exception {
        signUp("ana@example.com", "pass1");
        String signUpCode = server.lastCode("ana@example.com");
        connect.resendPassword("ana@example.com", answer());
        assertNull(awaitAnswer());
        // A code that differs from the sign-up one shows the resend issued a fresh code.
        assertNotEquals(signUpCode, server.lastCode("ana@example.com"));
    }

    @Test
    public void accountDataIsSyncedBothWays() throws Exception {
        signUp("ana@example.com", "pass1");
        await(() -> connect.isLoggedIn());
        connect.getSession().edit().put("theme", "dark", 1).commit();
        // the server's time of the update replaces the local one once it is saved there
        await(() -> connect.getSession().get("theme").getUpdated().getTime() != 1);

        // a second store of the account, as on another device, gets the value from the server
        AccountDataSync elsewhere = new AccountDataSync.DefaultRemoteSync(connect, connect.getUser(), "elsewhere");
        // The separate store name keeps this copy apart from the session's own store, so the value
        // can only arrive from the server.
        elsewhere.syncData(false, false, null);
        await(() -> elsewhere.get("theme") != null);
        assertEquals("dark", elsewhere.get("theme").getValue());

        // a removal is uploaded too, so a sync afterwards does not bring the value back
        AtomicBoolean removed = new AtomicBoolean(), synced = new AtomicBoolean();
        // The listener sits on the shared QueueProvider queue, so it sees the session's requests;
        // the removal's upload is the one tagged batchUpdate.
        QueueProvider.getInstance().getRequestQueue().addRequestFinishedListener(r -> { if ("batchUpdate".equals(r.getTag())) removed.set(true); });
        SyncedStore.Editor local = connect.getSession().edit();
        local.remove("theme");
        local.commit();
        await(removed::get);
        // Registered before the sync starts, so the finish broadcast cannot be missed.
        AccountNotifier.broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.set(true);
            }
        }, new IntentFilter("com.fenlerel.login.SYNC_FINISHED"));
        connect.getSession().syncData(false, false, null);
        await(synced::get);
        assertNull(connect.getSession().get("theme"));
    }

    @Test
    public void devicePingAndEvents() throws Exception {
        LoginUtils.pingDeviceIfNeeded();
        // A non-zero ping time in the device profile preferences shows that the ping ran and was
        // recorded.
        await(() -> PrefsHelper.getPreferences("DeviceProfilePreferences").getLong("DeviceProfilePing", 0) != 0);

        // A one-element array gives the lambda a writable slot. "pending" again marks no answer
        // yet, and a null code means the events were accepted.
        Object[] executed = {"pending"};
        BaseApplication.getDataStore().getEventsCallback().onEvents(
                Collections.singletonList(new Events.EventBean("opened")), code -> executed[0] = code);
        await(() -> executed[0] != "pending");
        assertNull(executed[0]);
        assertEquals("opened", server.getEvents().get(0).getName());
    }

    @Test
    public void pushMessageReachesTheLoginConfig() {
        Intent push = new Intent().putExtra("from", "sender").putExtra("word", "apple");
        // Creating the service and then calling startCommand with flags 0 and start id 1 hands it
        // the intent, whose from extra is the sender checked below.
        Robolectric.buildService(PushListenerService.class, push).create().startCommand(0, 1);
        TestApp app = (TestApp) BaseApplication.getInstance();
        assertEquals("sender", app.pushMessages.get(0).getFrom());
    }
}
