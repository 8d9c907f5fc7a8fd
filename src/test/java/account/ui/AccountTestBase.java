package account.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.android.TestApp;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.connect.client.ConnectFacade;
import network.QueueProvider;
import connectserver.AccountServer;
import signin.CredentialActivity;

/** The app on the account server stand-in, with a sign-in host activity resumed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public abstract class AccountTestBase {
    AccountServer server;
    ActivityController<CredentialActivity> host;
    ConnectManager connect;

    @Before
    public void startServerAndHost() throws Exception {
        // the stand-in at its default address, which the app uses with no setting
        server = AccountServer.start(AccountServer.ADDRESS);
        connect = ((ConnectFacade) BaseApplication.getDataStore()).getConnect();
        host = Robolectric.buildActivity(CredentialActivity.class).setup();
    }

    @After
    public void stop() {
        // answers still on their way (a sync after sign-in) would reach the next test's app
        QueueProvider.getInstance().getRequestQueue().cancelAll((RequestQueue.RequestFilter) request -> true);
        host.pause().stop().destroy();
        server.stop();
        // the entered password is kept in memory, where the next test's app would find it
        SignUpDialog.clearEnteredData();
    }

    /** Runs the main looper until the condition holds (the client answers there), for at most 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Signs in from the password dialog. */
    void signInDialog(String email, String password) {
        CustomSignInDialog dialog = new CustomSignInDialog(connect, null, null, email, null);
        dialog.show();
        ((EditText) shown(dialog, R.id.H)).setText(password);
        shown(dialog, R.id.X).performClick();
    }

    /** The text of the message dialog shown last. */
    static String latestMessage() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) shown(ShadowDialog.getLatestDialog(), android.R.id.message)).getText().toString();
    }

    /** The dialog's view of that id, which the user sees. */
    static <T extends View> T shown(Dialog dialog, int id) {
        T view = dialog.findViewById(id);
        assertTrue(view.isShown());
        return view;
    }
}
