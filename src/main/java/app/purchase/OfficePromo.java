/*
 * Supplies the store package, icon and localized title that AppPromoDialogFragment shows;
 * createPromo builds it for the "office" prefix.
 */
package app.purchase;

import com.fenlerel.ixbeto.viewer.R;

public class OfficePromo extends AppPromoDialogFragment {

    @Override
    protected String getPackageName() {
        return "com.fenlerel.office";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.office_icon;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.office_title);
    }
}
