/*
 * Shows a subscription picker with yearly and monthly plans and one buy button that buys whichever
 * plan is selected. onCreateView binds the views, starts loadProducts on a worker thread and draws
 * the initial selection. When the billing layer calls onPurchasesUpdated, the UI thread fills in
 * prices, selects the yearly plan (the promo yearly SKU when Notificator.shouldShowPromo is true),
 * restyles the cards and forwards the products to a BillingListener host. Tapping a plan card
 * changes selectedType and restyles the cards; the buy button logs a click event with the
 * "comes-from" source, then asks the host BaseLicenseActivity to start the purchase. The dark
 * theme changes card backgrounds and text colours, hides the promo block and gives the header a
 * bordered black background.
 */
package app.purchase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.billing.BillingManager;
import app.device2.DensityUtils;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;
import app.ui.ThemeActivity;

import com.fenlerel.ixbeto.monetization.SkuType;
import com.fenlerel.ixbeto.notifications.Notificator;
import com.fenlerel.ixbeto.viewer.BaseLicenseActivity;
import com.fenlerel.ixbeto.viewer.R;

import config.AppConfig;
import billing.BillingListener;
import billing.Product;

import java.util.List;

public class SubscriptionDialog extends BaseDialogFragment implements View.OnClickListener, BillingListener {
    public static final String TAG = SubscriptionDialog.class.getCanonicalName();

    private SearchManager settingsStore;
    private LicenseManager billingManager;
    /**
     * Stays null until products arrive or a card is tapped. While it is null, updateSelection
     * draws the yearly style and the buy button starts no purchase.
     */
    private SkuType selectedType;
    private TextView summaryText;
    private TextView monthlyPrice;
    private TextView yearlyPrice;
    private TextView monthlyCaption;
    /**
     * Bound to the yearly promo label view. savingsText, below, is bound to the old yearly price
     * view that gets struck through in promo mode.
     */
    private TextView strikePrice;
    private TextView monthlyTitle;
    private TextView yearlyTitle;
    private Button buyButton;
    private ImageView closeButton;
    private TextView savingsText;
    private RelativeLayout monthlyLayout;
    private RelativeLayout yearlyLayout;
    private RelativeLayout headerLayout;
    private LinearLayout promoLayout;
    /**
     * Read from the "comes-from" argument in onCreate and used only for the logged click event.
     */
    private String source;
    private TextView trialNote;

    /**
     * Reads three price strings (yearly, monthly, promo yearly) plus a formatted monthly price
     * from BillingManager. The branch on shouldShowPromo decides what the yearly card shows; the
     * monthly views are filled the same way in both cases.
     */
    private void updatePrices() {
        String yearlyStr = BillingManager.getPriceString(getActivity(), SkuType.SubYearly);
        String monthlyStr = BillingManager.getPriceString(getActivity(), SkuType.SubMonthly);
        String promoYearlyStr = BillingManager.getPriceString(getActivity(), SkuType.SubYearlyPromo);

        String formattedPriceForCaption = BillingManager.getFormattedPrice(getActivity(), SkuType.SubMonthly);

        // Promo mode: the promo yearly price goes on the card, the regular yearly price goes into
        // savingsText with strike-through paint added, and both the promo label and savingsText
        // are shown.
        if (Notificator.shouldShowPromo(getActivity())) {
            yearlyPrice.setText(promoYearlyStr);
            trialNote.setText(R.string.yearly_promo_note);
            savingsText.setText(yearlyStr);
            savingsText.setPaintFlags(savingsText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            strikePrice.setVisibility(View.VISIBLE);
            savingsText.setVisibility(View.VISIBLE);
        } else {
            // Regular mode: the regular yearly price goes on the card and the note shows the
            // saving from AppConfig.getYearlySaving. The promo label is INVISIBLE, so it keeps its
            // space, while savingsText is GONE and takes none.
            yearlyPrice.setText(yearlyStr);
            trialNote.setText(getString(R.string.yearly_savings_note, AppConfig.getYearlySaving(getActivity())));
            strikePrice.setVisibility(View.INVISIBLE);
            savingsText.setVisibility(View.GONE);
        }


        // monthlyCaption gets getFormattedPrice, while monthlyPrice gets getPriceString inside
        // monthly_price_format, so the two monthly views can show the price in different forms.
        monthlyCaption.setText(formattedPriceForCaption);
        monthlyPrice.setText(String.format(getString(R.string.monthly_price_format), monthlyStr));
    }

    /**
     * Queries the store on a new thread that first prepares its own Looper; the query is skipped
     * when the fragment has already lost its activity.
     */
    private void loadProducts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                if (getActivity() != null) {
                    BillingManager.showStore(getActivity(), SubscriptionDialog.this);
                }
            }
        }).start();
    }

    /**
     * Gives the monthly card the selected background and the yearly card the unselected background
     * for the current theme, and sets text colours to match. summaryText copies monthlyCaption's
     * current text, so it shows whatever updatePrices last wrote there, or the layout's text
     * before prices load.
     */
    private void applyMonthlySelectedStyle() {
        if (ThemeActivity.isDarkTheme(getActivity())) {
            yearlyLayout.setBackground(getResources().getDrawable(R.drawable.plan_background_dark));
            monthlyLayout.setBackground(getResources().getDrawable(R.drawable.plan_selected_background));
            yearlyTitle.setTextColor(Color.WHITE);
            yearlyPrice.setTextColor(Color.WHITE);
            monthlyTitle.setTextColor(Color.WHITE);
            monthlyPrice.setTextColor(Color.WHITE);
            monthlyCaption.setTextColor(Color.WHITE);
            savingsText.setTextColor(Color.WHITE);
            summaryText.setText(monthlyCaption.getText());
        } else {
            yearlyLayout.setBackground(getResources().getDrawable(R.drawable.plan_background_light));
            monthlyLayout.setBackground(getResources().getDrawable(R.drawable.plan_selected_background));
            yearlyTitle.setTextColor(Color.BLACK);
            yearlyPrice.setTextColor(getResources().getColor(R.color.plan_price_color));
            monthlyTitle.setTextColor(Color.WHITE);
            monthlyPrice.setTextColor(Color.WHITE);
            monthlyCaption.setTextColor(Color.WHITE);
            savingsText.setTextColor(Color.BLACK);
            summaryText.setText(monthlyCaption.getText());
        }
    }

    /**
     * Sets promoLayout's visibility from the theme on every call: hidden in dark theme, shown in
     * light theme.
     */
    private void updateSelection() {
        if (ThemeActivity.isDarkTheme(getActivity())) {
            promoLayout.setVisibility(View.GONE);
        } else {
            promoLayout.setVisibility(View.VISIBLE);
        }

        // Any selectedType other than SubMonthly, including SubYearlyPromo and null, gets the
        // yearly style.
        if (selectedType == SkuType.SubMonthly)
            applyMonthlySelectedStyle();
        else
            applyYearlySelectedStyle();
    }

    /**
     * Mirrors the monthly style with the roles swapped, and also colours the promo label.
     * summaryText copies yearlyPrice, which holds the promo price when promo mode was active at
     * the last updatePrices.
     */
    private void applyYearlySelectedStyle() {
        if (ThemeActivity.isDarkTheme(getActivity())) {
            yearlyLayout.setBackground(getResources().getDrawable(R.drawable.plan_selected_background));
            monthlyLayout.setBackground(getResources().getDrawable(R.drawable.plan_background_dark));
            yearlyTitle.setTextColor(Color.WHITE);
            yearlyPrice.setTextColor(Color.WHITE);
            monthlyTitle.setTextColor(Color.WHITE);
            monthlyPrice.setTextColor(Color.WHITE);
            strikePrice.setTextColor(Color.WHITE);
            monthlyCaption.setTextColor(Color.WHITE);
            savingsText.setTextColor(getResources().getColor(R.color.old_price_color));
            summaryText.setText(yearlyPrice.getText());
        } else {
            yearlyLayout.setBackground(getResources().getDrawable(R.drawable.plan_selected_background));
            monthlyLayout.setBackground(getResources().getDrawable(R.drawable.plan_background_light));
            yearlyTitle.setTextColor(Color.WHITE);
            yearlyPrice.setTextColor(Color.WHITE);
            monthlyTitle.setTextColor(Color.BLACK);
            monthlyPrice.setTextColor(Color.BLACK);
            strikePrice.setTextColor(getResources().getColor(R.color.promo_label_color));
            monthlyCaption.setTextColor(getResources().getColor(R.color.plan_price_color));
            savingsText.setTextColor(getResources().getColor(R.color.old_price_color));
            summaryText.setText(yearlyPrice.getText());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_subscription;
    }

    @Override
    public void onPurchasesUpdated(@Nullable final List<? extends Product> products) {
        if (getActivity() != null && isAdded()) {
            // The dialog may already be gone when the products arrive.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        // updatePrices must run before updateSelection, because the selected style
                        // copies yearlyPrice or monthlyCaption text into summaryText. The
                        // selection goes back to the yearly plan on every product update,
                        // replacing any card tapped earlier.
                        updatePrices();
                        if (Notificator.shouldShowPromo(getActivity()))
                            selectedType = SkuType.SubYearlyPromo;
                        else
                            selectedType = SkuType.SubYearly;
                        updateSelection();
                    }
                    // The products reach the host only while getActivity still returns a
                    // BillingListener; after detachment getActivity is null and the instanceof
                    // check fails.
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

    public Context getBillingContext() {
        return getContext();
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            PremiumCardTracker.logEvent(getActivity(), BuyFragment.buildClickEvent(source));
            if ((getActivity() instanceof BillingListener)) {
                if (selectedType != null) {
                    ((BaseLicenseActivity) getActivity()).startPurchase(selectedType);
                }
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
            }
        } else if (v == closeButton) {
            dismiss();
        } else if (v == yearlyLayout) {
            // shouldShowPromo is checked at tap time, the same check onPurchasesUpdated uses, so
            // tapping the yearly card picks the promo SKU exactly when the card would show the
            // promo price.
            if (Notificator.shouldShowPromo(getActivity())) {
                selectedType = SkuType.SubYearlyPromo;
            } else {
                selectedType = SkuType.SubYearly;
            }
            updateSelection();
        } else if (v == monthlyLayout) {
            selectedType = SkuType.SubMonthly;
            updateSelection();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            source = getArguments().getString("comes-from");
        }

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

        promoLayout = view.findViewById(R.id.promo_layout);
        headerLayout = view.findViewById(R.id.general_layout);
        yearlyLayout = view.findViewById(R.id.yearly_plan);
        monthlyLayout = view.findViewById(R.id.monthly_plan);
        buyButton = view.findViewById(R.id.buy_button);
        closeButton = view.findViewById(R.id.close_button);
        yearlyTitle = view.findViewById(R.id.yearly_plan_title);
        yearlyPrice = view.findViewById(R.id.yearly_plan_price);
        monthlyTitle = view.findViewById(R.id.monthly_plan_title);
        monthlyPrice = view.findViewById(R.id.monthly_plan_description);
        monthlyCaption = view.findViewById(R.id.monthly_plan_price);
        summaryText = view.findViewById(R.id.selected_plan_price);
        trialNote = view.findViewById(R.id.yearly_plan_note);
        strikePrice = view.findViewById(R.id.yearly_plan_promo_label);
        savingsText = view.findViewById(R.id.yearly_plan_old_price);

        yearlyLayout.setOnClickListener(this);
        monthlyLayout.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // loadProducts returns at once. updateSelection then draws the yearly style with the
        // layout's placeholder texts, because selectedType is still null on a new instance.
        loadProducts();
        updateSelection();

        return view;
    }

    @Override
    protected int getMaxHeightDp() {
        return 350;
    }

    @Override
    public void applyDarkBackground() {
        super.applyDarkBackground();
        if (ThemeActivity.isDarkTheme(getActivity())) {
            GradientDrawable generalLayoutBg = new GradientDrawable();
            generalLayoutBg.setColor(Color.BLACK);
            generalLayoutBg.setStroke((int) DensityUtils.dpToPx(2), getResources().getColor(R.color.dialog_border_dark));
            headerLayout.setBackground(generalLayoutBg);
        }
    }
}
