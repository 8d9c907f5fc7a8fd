/*
 * Supplies the store package, icon and localized title that AppPromoDialogFragment displays;
 * createPromo builds it for the "file_commander" prefix.
 */
package app.purchase;

import com.fenlerel.ixbeto.viewer.R;

public class FileCommanderPromo extends AppPromoDialogFragment {

    @Override
    protected String getPackageName() {
        return "com.fenlerel.fileman";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.file_commander_icon;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.file_commander_title);
    }
}
