/*
 * Supplies the store package, icon and localized title that AppPromoDialogFragment shows;
 * createPromo builds it for the "translator" prefix.
 */
package app.purchase;

import com.fenlerel.ixbeto.viewer.R;

public class TranslatorPromo extends AppPromoDialogFragment {

    @Override
    protected String getPackageName() {
        return "com.fenlerel.ixbeto.embedded.wireless.svcon.tlen.full";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.translator_icon;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.translator_title);
    }
}
