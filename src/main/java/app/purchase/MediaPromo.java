/*
 * Supplies the store package, icon and localized title that AppPromoDialogFragment shows;
 * createPromo builds it for the "media" prefix.
 */
package app.purchase;

import com.fenlerel.ixbeto.viewer.R;

public class MediaPromo extends AppPromoDialogFragment {

    @Override
    protected String getPackageName() {
        return "com.fenlerel.ubreader_west";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.media_icon;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.media_title);
    }
}
