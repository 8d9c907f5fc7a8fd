/*
 * Shows a dialog that promotes another app. createPromo maps a prefix string to one of the
 * concrete subclasses, and each subclass supplies the icon, the title text and the store package.
 * onCreateView lets BaseDialogFragment inflate app_promo_dialog, then binds the views and fills
 * them from those three hooks and AppConfig's period. The download button opens the store page for
 * the subclass's package, and the close icon dismisses the dialog.
 */
package app.purchase;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.R;

import java.net.URLEncoder;

import app.device2.DensityUtils;
import app.device2.DeviceInfo;
import config.AppConfig;
import ui.theme.ThemeUtils;

public abstract class AppPromoDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String className = AppPromoDialogFragment.class.getCanonicalName();

    private Button downloadButton;

    private ImageView iconView;
    private TextView titleView;
    private ImageView appIconView;
    private TextView nameView;

    /**
     * Each subclass implements these hooks; getTitle feeds both the formatted headline and the app
     * label below the icon.
     */
    protected abstract int getIconResId();
    protected abstract String getTitle();
    protected abstract String getPackageName();

    /**
     * Returns a new promo only for one of the five exact prefixes below; any other string yields
     * null, so callers must check the result before showing it. A null argument throws
     * NullPointerException from the string switch.
     */
    public static AppPromoDialogFragment createPromo(String packagePrefix) {

        AppPromoDialogFragment fragment = null;
        switch (packagePrefix) {
            case "file_commander":
                fragment = new FileCommanderPromo();
                break;

            case "media":
                fragment = new MediaPromo();
                break;

            case "office":
                fragment = new OfficePromo();
                break;

            case "quick_pdf_scanner":
                fragment = new PdfScannerPromo();
                break;

            case "translator":
                fragment = new TranslatorPromo();
                break;
        }

        return fragment;
    }

    private void applyIconMargins() {

        // The top margins of the close icon and the app label are pushed down (40 dp and 20 dp
        // converted to pixels) only when DeviceInfo's model check passes; otherwise the layout's
        // own margins stay.
        if ( DeviceInfo.isGalaxyS8() ) {

            RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
            RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();

            iconLayoutParams.topMargin = (int) DensityUtils.dpToPx(40);
            nameLayoutParams.topMargin = (int) DensityUtils.dpToPx(20);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class inflates getLayoutId() and attaches its resize listener, so the lookups
        // below run on that inflated tree.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        iconView = view.findViewById(R.id.close_icon);
        titleView = view.findViewById(R.id.promo_title);
        appIconView = view.findViewById(R.id.promo_app_icon);
        nameView = view.findViewById(R.id.app_label);
        downloadButton = view.findViewById(R.id.download_button);

        int periodInDays = AppConfig.getPeriodInDays();
        String countDays = getTitle();

        // promo_title_format receives the subclass title first and the day count second, filling
        // its two placeholders in that order.
        String title = String.format(getString(R.string.promo_title_format), countDays, periodInDays);

        iconView.setOnClickListener(this);
        titleView.setText(title);
        appIconView.setImageResource(getIconResId());
        nameView.setText(countDays);
        downloadButton.setBackground(ThemeUtils.getStateDrawableLM(getActivity()));
        downloadButton.setOnClickListener(this);

        // This runs before the view is attached and laid out, so editing the layout params in
        // place is enough for the new margins to apply.
        applyIconMargins();

        return view;
    }

    protected void openMarketPage() {

        // This is the fallback referrer, used if encoding app_title as UTF-8 throws.
        String referrer = IxbeToApp.getAppName(getActivity());
        try {
            referrer = URLEncoder.encode(getString(R.string.app_title), "utf-8");

        } catch (Exception e) {}

        // The referrer value percent-encodes its inner '=' and '&' as %3D and %26, so utm_source,
        // utm_medium and utm_campaign all travel inside the single referrer parameter.
        Uri uri = Uri.parse("market://details?id=" + getPackageName() + "&referrer=utm_source%3D" + referrer + "%26utm_medium%3DDictInstallApps%26utm_campaign%3DNoAds");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // If no app handles the market URI, the exception is printed and the dialog stays open.
        try {
            startActivity(intent);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks are told apart by comparing the view against the two stored references; any other
        // view is ignored.
        if (v == downloadButton) {

            openMarketPage();

        } else if (v == iconView) {

            dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.app_promo_dialog;
    }
}
