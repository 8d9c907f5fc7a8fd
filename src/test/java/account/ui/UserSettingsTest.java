package account.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fenlerel.connect.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in user's settings: renaming from the name field, adding an e-mail address. */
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
}
