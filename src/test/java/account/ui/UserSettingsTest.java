package account.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.fenlerel.connect.client.R;

import org.junit.Test;

/** The signed-in user's settings: renaming from the name field. */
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
}
