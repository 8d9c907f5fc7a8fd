/*
 * Supplies the store package, icon and localized title that AppPromoDialogFragment shows;
 * createPromo builds it for the "quick_pdf_scanner" prefix.
 */
package app.purchase;

import com.fenlerel.ixbeto.viewer.R;

public class PdfScannerPromo extends AppPromoDialogFragment {

    @Override
    protected String getPackageName() {
        return "com.fenlerel.mobiscanner";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.pdf_scanner_icon;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.pdf_scanner_title);
    }
}
