/*
 * Exercises the settings dialog of a freshly signed-up e-mail user. settingsOfANewUser registers
 * through the client, waits for the signed-in state and opens the settings. Each test then clicks
 * through the dialog's views and sub-dialogs and waits until the profile held by the client shows
 * the change. The picture test draws the image view to a bitmap and samples its centre. The phone
 * test taps the end of a row to reach its remove action.
 */
package account.ui;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.fenlerel.connect.client.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings of a user signed up with an e-mail address and a password: renaming, a new picture, a new password, adding an e-mail address and a phone number. */
public class UserSettingsTest extends AccountTestBase {

    private UserSettingsDialog settingsOfANewUser() throws Exception {
        connect.signUpWithName("ana@example.com", "pass1", "Ana", (error, handled) -> { }, null);
        await(() -> connect.isLoggedIn());
        // The cast requires showSettings to return a UserSettingsDialog; the null arguments are
        // passed as they stand.
        return (UserSettingsDialog) connect.showSettings(null, null, null, null);
    }

    @Test
    public void rename() throws Exception {
        UserSettingsDialog settings = settingsOfANewUser();
        EditText name = shown(settings, R.id.x);
        // a touch opens the field: the toolbar then offers save (the back arrow) and cancel
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        await(name::hasFocus);
        name.setText("Anna");
        Toolbar toolbar = shown(settings, R.id.y0);
        // Clicks every ImageButton child of the toolbar. The new name must reach the profile
        // afterwards, so the saving button has to be among them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        await(() -> "Anna".equals(connect.getUser().currentProfile().getName()));
        assertEquals("Anna", name.getText().toString());
    }

    @Test
    public void closeActionShowsWhole() throws Exception {
        UserSettingsDialog settings = settingsOfANewUser();
        TextView close = shown(settings, R.id.s0);
        // The width stays 0 until layout has run, which takes turns of the looper.
        await(() -> close.getWidth() > 0);
        Rect seen = new Rect();
        close.getGlobalVisibleRect(seen);
        // Equal widths mean no part of the view is clipped; a view 120 pixels wide, for example,
        // must have a visible rectangle 120 pixels wide.
        assertEquals(close.getWidth(), seen.width());
        assertEquals("Close", close.getText().toString());
    }

    @Test
    public void changePasswordThenSignInWithTheNewOne() throws Exception {
        UserSettingsDialog settings = settingsOfANewUser();
        shown(settings, R.id.f).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof ChangePasswordDialog);
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) shown(change, R.id.F)).setText("pass1");
        ((EditText) shown(change, R.id.B)).setText("pass2");
        ((EditText) shown(change, R.id.P)).setText("pass2");
        // The id f is clicked twice: first on the settings to open this dialog, and now on the
        // change dialog to submit the old password in F and the new one in both B and P.
        shown(change, R.id.f).performClick();
        assertEquals(host.get().getString(R.string.password_changed_message), latestMessage());

        connect.signOut(null, null);
        await(() -> !connect.isLoggedIn());
        // Signing in with pass2 after signing out shows that the server stored the new password.
        signInDialog("ana@example.com", "pass2");
        await(() -> connect.isLoggedIn());
    }

    @Test
    public void addEmailAlias() throws Exception {
        UserSettingsDialog settings = settingsOfANewUser();
        shown(settings, R.id.a).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AddEmailDialog);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) shown(add, R.id.u)).setText("ana.work@example.com");
        shown(add, R.id.j).performClick();
        await(() -> connect.getUser().currentProfile().getAliases().stream()
                .anyMatch(alias -> alias.getAlias().equals("ana.work@example.com")));

        // the settings list the new address; Done on its row just leaves the field
        ViewGroup rows = shown(settings, R.id.v);
        // Two rows are expected: the original address and the new alias. The alias field u is then
        // looked up inside the second child.
        await(() -> rows.getChildCount() == 2);
        EditText row = (EditText) rows.getChildAt(1).findViewById(R.id.u);
        assertTrue(row.isShown());
        assertEquals("ana.work@example.com", row.getText().toString());
        row.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Whether the middle of the settings' picture, as drawn, is red (the picked picture, not the grey placeholder). */
    private static boolean showsRed(UserSettingsDialog settings) {
        ImageView view = shown(settings, R.id.E0);
        if (view.getWidth() == 0)
            return false; // not laid out yet
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        int middle = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        // The thresholds allow for scaling and blending. Pure red is (255, 0, 0), so pixels with
        // red above 200 and green below 60 pass even when slightly mixed, while grey, whose
        // channels are equal, fails.
        return Color.red(middle) > 200 && Color.green(middle) < 60;
    }

    /**
     * Native graphics mode makes drawing produce real pixels, which showsRed samples.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromTheGalleryIsCroppedSavedAndShown() throws Exception {
        UserSettingsDialog settings = settingsOfANewUser();
        File picture = new File(host.get().getCacheDir(), "picture.png");
        // A 600 by 400 red PNG in the cache directory, so the crop step works on a source that is
        // not square.
        Bitmap red = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        shown(settings, R.id.E0).performClick();
        // Clicks view L on the dialog the picture view opened; the next activity started for a
        // result is then the chooser.
        shown(ShadowDialog.getLatestDialog(), R.id.L).performClick();
        ShadowActivity activity = shadowOf(host.get());
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        // The chooser answers with the file's URI, and the crop request started next is answered
        // with an empty intent.
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // the cropper hands its square back as the crop request's result
        Intent crop = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // the settings load the saved picture from its address and show it, also when opened again
        await(() -> showsRed(settings));
        // Closing and reopening the settings shows that the picture is loaded again from where it
        // was saved, not only kept in the first dialog's view.
        settings.onBackPressed();
        await(() -> !settings.isShowing());
        UserSettingsDialog again = (UserSettingsDialog) connect.showSettings(null, null, null, null);
        await(() -> showsRed(again));
    }

    @Test
    public void addPhoneNumberWithItsCodeThenRemoveIt() throws Exception {
        Object[] answer = {"pending"};
        connect.signUpWithName("ana@example.com", "pass1", "Ana", (error, handled) -> answer[0] = error, null);
        await(() -> connect.isLoggedIn());
        String phone = "+441234567890";
        // Reset so that the wait below tracks only savePhoneNumber's answer, because sign-up has
        // already replaced the marker.
        answer[0] = "pending";
        connect.getUser().savePhoneNumber(phone).executeWithCallback((error, handled) -> answer[0] = error);
        await(() -> answer[0] != "pending");

        // The verification dialog is built directly for the saved number, and the code typed into
        // it is the last one the server issued for that number.
        PhoneVerificationDialog dialog = new PhoneVerificationDialog(connect, null, phone, null);
        dialog.show();
        ((EditText) shown(dialog, R.id.g)).setText(server.lastCode(phone));
        shown(dialog, R.id.submit_button).performClick();
        await(() -> phone.equals(connect.getUser().currentProfile().getPhoneNumber()));

        // the remove icon at the end of the number's row, then OK
        UserSettingsDialog settings = (UserSettingsDialog) connect.showSettings(null, null, null, null);
        EditText row = shown(settings, R.id.I);
        await(() -> row.getWidth() > 0);
        // Targets the last pixel column before the right padding, where an end drawable sits. With
        // a width of 400 and a right padding of 16, for example, the touch lands at x 383.
        float end = row.getWidth() - row.getPaddingRight() - 1;
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, end, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, end, 1, 0));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal has finished once no alias of the profile equals the number.
        await(() -> connect.getUser().currentProfile().getAliases().stream().noneMatch(a -> phone.equals(a.getAlias())));
    }
}
