/*
 * Shows a promotional offer with separate yearly and monthly buy buttons, and fills in their
 * prices once the billing products have loaded. onCreateView binds the views and calls
 * loadProducts, which runs BillingManager.showStore on a worker thread with this dialog as the
 * BillingListener. onPurchasesUpdated then moves back to the UI thread to write the prices, and
 * passes the product list on to the host activity when the host is itself a BillingListener.
 * Either buy button logs an event tagged with the "comes-from" argument read in onCreate, then
 * asks the host BaseLicenseActivity to start the matching subscription purchase.
 */
package app.purchase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.billing.BillingManager;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;

import com.fenlerel.ixbeto.monetization.SkuType;
import com.fenlerel.ixbeto.viewer.BaseLicenseActivity;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.R;

import billing.BillingListener;
import billing.Product;

import java.util.List;

public class PromoDialog extends BaseDialogFragment implements View.OnClickListener, BillingListener {
    public static final String TAG = PromoDialog.class.getCanonicalName();
    private SearchManager settingsStore;
    private LicenseManager billingManager;
    private Button yearlyBuyButton;
    private Button monthlyBuyButton;
    private TextView priceText;
    private ImageView closeButton;
    /**
     * Holds the "comes-from" argument and stays null when it is absent; it is used only to build
     * the click event that is logged.
     */
    private String source;

    /**
     * Reads the price strings for both subscription SKUs from BillingManager. The yearly price
     * gets one space on each side before it goes into priceText, and the monthly price is put into
     * the monthly_button_format string. It writes to views bound in onCreateView, so it must run
     * on the UI thread after that; onPurchasesUpdated ensures both.
     */
    private void updatePrices() {
        String yearlyStr = " " + BillingManager.getPriceString(getActivity(), SkuType.SubYearly) + " ";
        String monthlyStr = BillingManager.getPriceString(getActivity(), SkuType.SubMonthly);

        priceText.setText(yearlyStr);
        monthlyBuyButton.setText(String.format(PromoDialog.this.getString(R.string.monthly_button_format), monthlyStr));
    }

    /**
     * Runs the store query off the UI thread. Looper.prepare is called first so the worker thread
     * has a Looper of its own. The getActivity check skips the query if the dialog was detached
     * before the thread got to run.
     */
    private void loadProducts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                if (getActivity() != null) {
                    BillingManager.showStore(getActivity(), PromoDialog.this);
                }
            }
        }).start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_promo;
    }

    @Override
    public void onPurchasesUpdated(@Nullable final List<? extends Product> products) {
        if (getActivity() != null && isAdded()) {
            // The dialog may already be gone when the products arrive.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        updatePrices();
                    }
                    if (getActivity() instanceof BillingListener) {
                        ((BillingListener) getActivity()).onPurchasesUpdated(products);
                    }
                }
            });
        }
    }

    @Override
    public void onPurchaseComplete(@Nullable Product purchase) {
    }

    /**
     * Returns the fragment's context, which is null while the fragment is not attached.
     */
    public Context getBillingContext() {
        return getContext();
    }

    @Override
    public void onClick(View v) {
        if (v == monthlyBuyButton) {
            PremiumCardTracker.logEvent(getActivity(), BuyFragment.buildClickEvent(source));
            if ((getActivity() instanceof BillingListener)) {
                ((BaseLicenseActivity) getActivity()).startPurchase(SkuType.SubMonthly);
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
            }
        } else if (v == yearlyBuyButton) {
            PremiumCardTracker.logEvent(getActivity(), BuyFragment.buildClickEvent(source));
            if ((getActivity() instanceof BillingListener)) {
                ((BaseLicenseActivity) getActivity()).startPurchase(SkuType.SubYearly);
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
            }
        } else if (v == closeButton) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without arguments, or without the key, source keeps its previous value, which is null on
        // a new instance.
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            source = getArguments().getString("comes-from");
        }

        // The null checks stop the SearchManager and LicenseManager instances from being fetched
        // again when this instance already holds them.
        if (settingsStore == null) {
            settingsStore = SearchManager.getInstance(getContext());
        }
        if (billingManager == null) {
            billingManager = LicenseManager.getInstance(getContext());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The scroll is posted so that it runs after layout, when getBottom has a measured value;
        // called directly, it would act on a view that has not been laid out yet.
        final ScrollView scrollView = view.findViewById(R.id.plans_scroll);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });

        yearlyBuyButton = view.findViewById(R.id.yearly_plan);
        monthlyBuyButton = view.findViewById(R.id.monthly_plan);
        closeButton = view.findViewById(R.id.close_button);
        priceText = view.findViewById(R.id.promo_yearly_price);
        final TextView textViewPromo = view.findViewById(R.id.link_text);

        yearlyBuyButton.setOnClickListener(this);
        monthlyBuyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        textViewPromo.setMovementMethod(LinkMovementMethod.getInstance());

        // The HTML promo text is filled in and shown only on tablet layouts; the
        // LinkMovementMethod set above is what makes its links respond to taps.
        if (IxbeToApp.isTabletLayout(requireContext())) {
            textViewPromo.setText(Html.fromHtml(getString(R.string.promo_html_text)));
            textViewPromo.setVisibility(View.VISIBLE);
        }

        // Started only after the views are bound, because the product callback writes into
        // priceText and monthlyBuyButton.
        loadProducts();

        return view;
    }

    @Override
    protected int getMaxHeightDp() {
        return 350;
    }

}
