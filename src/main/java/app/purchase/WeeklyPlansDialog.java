/*
 * Shows a picker for weekly, monthly and yearly subscriptions with one buy button for the selected
 * plan. onCreateView binds the views, scrolls the plan list to the bottom once it is laid out,
 * starts the product query on a worker thread and shows the selection badge. onPurchasesUpdated
 * fills each card's two price views on the UI thread, selects the yearly plan and forwards the
 * products to a BillingListener host. Tapping a card sets selectedType and moves the visible badge
 * to that card. The buy button logs a click event with the "comes-from" source and asks the host
 * BaseLicenseActivity to buy selectedType.
 */
package app.purchase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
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
import com.fenlerel.ixbeto.viewer.R;

import billing.BillingListener;
import billing.Product;

import java.util.List;

public class WeeklyPlansDialog extends BaseDialogFragment implements View.OnClickListener, BillingListener {
    public static final String TAG = WeeklyPlansDialog.class.getCanonicalName();

    private SearchManager settingsStore;
    private LicenseManager billingManager;
    /**
     * Stays null until products arrive or a card is tapped; updateSelection shows the yearly badge
     * while it is null.
     */
    private SkuType selectedType;
    private TextView monthlyPrice;
    private TextView yearlyPrice;
    private TextView monthlyTitle;
    private TextView yearlyTitle;
    private Button buyButton;
    private ImageView closeButton;
    private RelativeLayout monthlyLayout;
    private RelativeLayout yearlyLayout;
    private String source;
    /**
     * The three badge layouts mark the selected card; after each updateSelection call exactly one
     * of them is VISIBLE and the other two are GONE.
     */
    private RelativeLayout yearlyBadge;
    private RelativeLayout weeklyBadge;
    private TextView weeklyPrice;
    private TextView weeklyTitle;
    private RelativeLayout monthlyBadge;
    /**
     * Tap targets for the three plans, matched by identity in onClick.
     */
    private RelativeLayout weeklyLayout;

    /**
     * Each plan has two text views, one bound to the *_price id and one to the *_price_alt id, and
     * both end up with the same price string: the second view copies the text just set on the
     * first. The views are bound in onCreateView, so this must run after that, on the UI thread.
     */
    private void updatePrices() {
        String weeklyStr = BillingManager.getPriceString(getActivity(), SkuType.SubWeekly);
        String yearlyStr = BillingManager.getPriceString(getActivity(), SkuType.SubYearly);
        String monthlyStr = BillingManager.getPriceString(getActivity(), SkuType.SubMonthly);

        weeklyPrice.setText(weeklyStr);
        weeklyTitle.setText(weeklyPrice.getText());

        yearlyPrice.setText(yearlyStr);
        yearlyTitle.setText(yearlyPrice.getText());

        monthlyPrice.setText(monthlyStr);
        monthlyTitle.setText(monthlyPrice.getText());
    }

    /**
     * Runs BillingManager.showStore on a new thread that prepares its own Looper first. The
     * getActivity check drops the query if the dialog was detached before the thread ran.
     */
    private void loadProducts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                if (getActivity() != null) {
                    BillingManager.showStore(getActivity(), WeeklyPlansDialog.this);
                }
            }
        }).start();
    }

    private void showMonthlyPlan() {
        weeklyBadge.setVisibility(View.GONE);
        monthlyBadge.setVisibility(View.VISIBLE);
        yearlyBadge.setVisibility(View.GONE);
    }

    /**
     * Any value other than SubWeekly or SubMonthly, null included, shows the yearly badge.
     */
    private void updateSelection() {
        if (selectedType == SkuType.SubWeekly)
            showWeeklyPlan();
        else if (selectedType == SkuType.SubMonthly)
            showMonthlyPlan();
        else
            showYearlyPlan();
    }

    private void showWeeklyPlan() {
        weeklyBadge.setVisibility(View.VISIBLE);
        monthlyBadge.setVisibility(View.GONE);
        yearlyBadge.setVisibility(View.GONE);
    }

    private void showYearlyPlan() {
        weeklyBadge.setVisibility(View.GONE);
        monthlyBadge.setVisibility(View.GONE);
        yearlyBadge.setVisibility(View.VISIBLE);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.dialog_weekly_plans;
    }

    @Override
    public void onPurchasesUpdated(@Nullable final List<? extends Product> products) {
        if (getActivity() != null && isAdded()) {
            // The dialog may already be gone when the products arrive.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        updatePrices();
                        // Selection goes back to yearly on every product update, replacing a card
                        // tapped before the prices arrived.
                        selectedType = SkuType.SubYearly;
                        updateSelection();
                    }
                    // Forwarded only while the host is still attached and is a BillingListener.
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
                ((BaseLicenseActivity) getActivity()).startPurchase(selectedType);
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
            }
        } else if (v == closeButton) {
            dismiss();
        } else if (v == yearlyLayout) {
            selectedType = SkuType.SubYearly;
            updateSelection();
        } else if (v == monthlyLayout) {
            selectedType = SkuType.SubMonthly;
            updateSelection();
        } else if (v == weeklyLayout) {
            selectedType = SkuType.SubWeekly;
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

        // Posted so the scroll happens after layout, when scrollView's bottom edge is known.
        final ScrollView scrollView = view.findViewById(R.id.plans_scroll);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });

        yearlyLayout = view.findViewById(R.id.yearly_plan);
        monthlyLayout = view.findViewById(R.id.monthly_plan);
        weeklyLayout = view.findViewById(R.id.weekly_plan);
        yearlyBadge = view.findViewById(R.id.yearly_plan_selected);
        monthlyBadge = view.findViewById(R.id.monthly_plan_selected);
        weeklyBadge = view.findViewById(R.id.weekly_plan_selected);
        buyButton = view.findViewById(R.id.buy_button);
        closeButton = view.findViewById(R.id.close_button);
        yearlyPrice = view.findViewById(R.id.yearly_plan_price);
        yearlyTitle = view.findViewById(R.id.yearly_plan_price_alt);
        monthlyPrice = view.findViewById(R.id.monthly_plan_price);
        monthlyTitle = view.findViewById(R.id.monthly_plan_price_alt);
        weeklyPrice = view.findViewById(R.id.weekly_plan_price);
        weeklyTitle = view.findViewById(R.id.weekly_plan_price_alt);

        yearlyLayout.setOnClickListener(this);
        monthlyLayout.setOnClickListener(this);
        weeklyLayout.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Runs after all views are bound, since the product callback writes to them.
        // updateSelection shows the yearly badge at once, before any prices arrive.
        loadProducts();
        updateSelection();

        return view;
    }

    @Override
    protected int getMaxHeightDp() {
        return 350;
    }
}
