package account.ui;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ProfilePhotoHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in user's settings: renaming from the name field, adding an e-mail address and a phone number, a new picture. */
public class UserSettingsTest extends AccountTestBase {

    @Test
    public void rename() throws Exception {
        Object[] answer = {"pending"};
        connect.signUpWithName("ana@example.com", "pass1", "Ana", (error, handled) -> answer[0] = error, null);
        await(() -> connect.isLoggedIn());

        UserSettingsDialog settings = (UserSettingsDialog) connect.showSettings(null, null, null, null);
        EditText name = (EditText) settings.findViewById(R.id.x);
        // the field taking focus offers save (the back arrow) and cancel in the toolbar
        name.getOnFocusChangeListener().onFocusChange(name, true);
        name.setText("Anna");
        // the toolbar's back arrow saves the name
        settings.onNavigateBack();
        await(() -> "Anna".equals(connect.getUser().currentProfile().getName()));
        assertEquals("Anna", name.getText().toString());
    }

    @Test
    public void addEmailAlias() throws Exception {
        Object[] answer = {"pending"};
        connect.signUpWithName("ana@example.com", "pass1", "Ana", (error, handled) -> answer[0] = error, null);
        await(() -> connect.isLoggedIn());

        UserSettingsDialog settings = (UserSettingsDialog) connect.showSettings(null, null, null, null);
        settings.findViewById(R.id.a).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AddEmailDialog);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.u)).setText("ana.work@example.com");
        add.findViewById(R.id.j).performClick();
        await(() -> connect.getUser().currentProfile().getAliases().stream()
                .anyMatch(alias -> alias.getAlias().equals("ana.work@example.com")));

        // the settings list the new address; Done on its row just leaves the field
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.v);
        await(() -> rows.getChildCount() == 2);
        EditText row = (EditText) rows.getChildAt(1).findViewById(R.id.u);
        assertEquals("ana.work@example.com", row.getText().toString());
        row.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void pictureFromTheGalleryIsCroppedAndSaved() throws Exception {
        Object[] answer = {"pending"};
        connect.signUpWithName("ana@example.com", "pass1", "Ana", (error, handled) -> answer[0] = error, null);
        await(() -> connect.isLoggedIn());
        File picture = new File(host.get().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        connect.getConnectHandler().showDialog(ProfilePhotoHelper.ImageTarget.PROFILE_IMAGE, 0, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.L).performClick();
        ShadowActivity activity = shadowOf(host.get());
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // the cropper hands its square back as the crop request's result
        Intent crop = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(crop, Activity.RESULT_OK, new Intent());
        await(() -> connect.getUser().currentProfile().getProfilePic() != null);
        assertTrue(connect.getUser().currentProfile().getProfilePic().startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void addPhoneNumberWithItsCode() throws Exception {
        Object[] answer = {"pending"};
        connect.signUpWithName("ana@example.com", "pass1", "Ana", (error, handled) -> answer[0] = error, null);
        await(() -> connect.isLoggedIn());
        String phone = "+441234567890";
        answer[0] = "pending";
        connect.getUser().savePhoneNumber2(phone).executeWithCallback((error, handled) -> answer[0] = error);
        await(() -> answer[0] != "pending");

        PhoneVerificationDialog dialog = new PhoneVerificationDialog(connect, null, phone, null);
        dialog.show();
        ((EditText) shown(dialog, R.id.g)).setText(server.lastCode(phone));
        shown(dialog, R.id.submit_button).performClick();
        await(() -> phone.equals(connect.getUser().currentProfile().getPhoneNumber()));
    }
}
