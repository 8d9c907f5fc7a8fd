/*
 * Shows a full-screen upgrade dialog that sells a one-time license, at full or discounted price.
 * onCreate reads the "comes-from" source and decides whether the simple layout applies.
 * onCreateView then inflates a layout chosen by edition and hides optional panels. Every onResume
 * either dismisses the screen when no upgrade is needed, or styles it for the promo state and
 * queries the store on a background thread; the reply comes back on the UI thread to show prices
 * and arm the buy button. A buy click marks the purchase as started, so closing afterwards neither
 * logs a close event nor finishes the host activity.
 */
package app.purchase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.billing.BillingManager;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;
import app.purchase2.PurchaseChecker;
import helpers.NotificationHelper;
import ui.theme.ThemeUtils;
import billing.BillingListener;
import billing.Product;
import app.dialog.BaseRateDialog;

import com.fenlerel.ixbeto.monetization.SkuType;
import com.fenlerel.ixbeto.notifications.Notificator;
import com.fenlerel.ixbeto.viewer.BaseLicenseActivity;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.R;

import java.util.List;

/**
 * The host activity must implement BillingListener and also be a BaseLicenseActivity, because the
 * buy click checks the first and then casts to the second.
 */
public class BuyFragment extends BaseRateDialog implements View.OnClickListener {
    public static final String CLASS_NAME = BuyFragment.class.getCanonicalName();
    private SearchManager settings;
    private TextView titleView;
    private ImageView iconOne;
    private ImageView iconTwo;
    private ImageView iconThree;
    private ImageView iconFour;
    private TextView bannerView;
    private TextView countView;
    private TextView promoLabel;
    private Button buyButton;
    private ProgressBar progressBar;
    private ImageView closeButton;
    private LicenseManager counter;
    private TextView saleView;
    private View specialView;
    private View trialView;
    /**
     * Set in onCreate and read by getLayoutId from onCreateView, so it must be decided before the
     * view is inflated; it also controls the special-offer panel and the trial countdown text.
     */
    private boolean useSimpleLayout;
    /**
     * Reset to false on every view creation and set only by a buy click; onDismiss reads it to
     * tell a plain close from a purchase attempt.
     */
    private boolean purchaseStarted;
    /**
     * Taken from the "comes-from" argument and stays null without it, in which case event names
     * contain the text "null".
     */
    private String sourceTag;

    public BuyFragment() {
        super();
    }

    /**
     * Builds the analytics event name, for example source "Menu" gives "Buy_Screen_Menu_Click".
     */
    public static String buildClickEvent(String source) {
        return "Buy_Screen_" + source + "_Click";
    }

    public static String buildCloseEvent(String source) {
        return "Buy_Screen_" + source + "_Close";
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            // Marked before the purchase flow starts so that a dismiss caused by that flow is not
            // counted as a close.
            purchaseStarted = true;
            PremiumCardTracker.logEvent(getActivity(), buildClickEvent(sourceTag));
            if (getActivity() instanceof BillingListener) {
                // The promo check picks the discounted SKU, which matches the price that
                // updateButtons showed on the button.
                if (Notificator.shouldShowPromo(getActivity())) {
                    ((BaseLicenseActivity) getActivity()).startPurchase(SkuType.OneTimePromo);
                } else {
                    ((BaseLicenseActivity) getActivity()).startPurchase(SkuType.OneTime);
                }
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
            }
        } else if(v == closeButton) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The source tag is optional; without the argument it stays null.
        if(getArguments() != null && getArguments().containsKey("comes-from")) {
            sourceTag = getArguments().getString("comes-from");
        }

        if (null == settings)
            settings = SearchManager.getInstance(getContext());
        if (null == counter)
            counter = LicenseManager.getInstance(getContext());

        // Licensed builds use the simple layout for special or plus versions, while the listed
        // unlicensed editions always use it; any other case keeps the default false.
        if (settings.isLicenseRequired()) {
            useSimpleLayout = SearchManager.getInstance(getContext()).isSpecialVersion() || IxbeToApp.isPlusEdition(getContext());
            counter.isPermitted(settings.getPermitCodeA(), settings.getPermitCodeB());
        } else if (IxbeToApp.isEnglishEdition(getActivity())
                || IxbeToApp.isFreemiumEdition(getActivity())
                || IxbeToApp.isMiniBulgarianEdition(getActivity())
                || IxbeToApp.isFreeEdition(getActivity())
                || IxbeToApp.isHindiEdition(getActivity())) {
            useSimpleLayout = true;
        }

        Notificator.shouldShowPromo(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout topPanel = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams topPanelParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        topPanel.setLayoutParams(topPanelParams);
        Dialog builder = new Dialog(getActivity());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(topPanel);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        builder.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId depends on useSimpleLayout, so this inflate relies on onCreate having run
        // first.
        View view = inflater.inflate(getLayoutId(), container, false);

        // Edition layouts differ, so any of these lookups may return null; that is why most later
        // uses check for null.
        RelativeLayout layout = view.findViewById(R.id.O2);
        titleView = view.findViewById(R.id.A5);
        promoLabel = view.findViewById(R.id.a4);
        progressBar = view.findViewById(R.id.C2);
        buyButton = view.findViewById(R.id.J);
        closeButton = view.findViewById(R.id.R0);
        iconOne = view.findViewById(R.id.I0);
        iconTwo = view.findViewById(R.id.J0);
        iconThree = view.findViewById(R.id.H0);
        iconFour = view.findViewById(R.id.G0);
        bannerView = view.findViewById(R.id.p1);
        countView = view.findViewById(R.id.H5);
        specialView = view.findViewById(R.id.f3);
        trialView = view.findViewById(R.id.e3);
        saleView = view.findViewById(R.id.F5);

        purchaseStarted = false;

        // Only the close button is wired here; the buy button gets its listener in updateButtons
        // once prices have loaded, so it cannot start a purchase before then.
        if (closeButton != null)
            closeButton.setOnClickListener(this);

        // In the full layout the special-offer panel is hidden only when no special offer exists.
        if (!useSimpleLayout) {
            hideSpecialView();
        }

        // The trial panel is removed when the trial feature is unavailable or the edition is
        // limited.
        if (!IxbeToApp.isTttAvailable(getActivity()) || IxbeToApp.isLimitedEdition(getActivity())) {
            hideTrialView();
        }

        // specific for the free edition
        if (IxbeToApp.isFreeEdition(getActivity()) && bannerView != null) {
            bannerView.setText(getString(R.string.F0));
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A close without a purchase attempt finishes the host activity for trial-eligible users,
        // but only while the fragment is still attached, since getActivity could otherwise be
        // null.
        if (!purchaseStarted) {
            if (IxbeToApp.isEligibleForTrial(getActivity()) && isAdded()) {
                getActivity().finish();
            }
            PremiumCardTracker.logEvent(getActivity(), buildCloseEvent(sourceTag));
        }

        // Runs the purchase check once per app state, whatever the reason for the dismiss.
        if (!PurchaseChecker.isChecked(getActivity()))
            PurchaseChecker.check(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The full layout shows the trial countdown, which is refreshed on every resume so the day
        // count stays current.
        if (!useSimpleLayout && countView != null) {
            countView.setText(getCountText());
        }

        // Resume is also where the screen notices a completed upgrade, for example on return from
        // the store, and closes itself.
        if (!IxbeToApp.isUpgradeNeeded(getActivity())) {
            dismiss();
        } else {
            if (Notificator.shouldShowPromo(getActivity())) {
                if (IxbeToApp.isFreeEdition(getActivity()))
                    applyPromoStyle();
                else if (IxbeToApp.isFreemiumEdition(getActivity()))
                    applyPromoAlternate();
                else
                    clearPendingState();

            } else if (IxbeToApp.isFreeEdition(getActivity()))
                applyPlainStyle();

            // Starts a new store query on every resume that needs an upgrade.
            startBillingQuery();
        }
    }

    /**
     * Uses the plain string when no trial days remain; for example 3 days left gives R.string.A0
     * formatted with 3.
     */
    private String getCountText() {
        int daysLeft = counter.getTrialDays();
        String text = getString(R.string.y0);
        if (daysLeft > 0) {
            text = String.format(getString(R.string.A0), daysLeft);
        }
        return text;
    }

    private void hideSpecialView() {
        if (null == settings.getSpecialOffer()) {
            if (specialView != null)
                specialView.setVisibility(View.GONE);
        }
    }

    private void hideTrialView() {
        if (trialView != null)
            trialView.setVisibility(View.GONE);
    }

    /**
     * The spinner replaces the buy button until the store reply reaches updateButtons.
     */
    private void startBillingQuery() {
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper for this worker thread, so code run by showStore on it can
                // create Handlers.
                Looper.prepare();
                if (null != getActivity()) {
                    // Only onPurchasesUpdated acts; it returns to the UI thread to refresh the
                    // buttons and passes the product list on to the host activity.
                    BillingManager.showStore(getActivity(), new BillingListener() {
                        @Override
                        public void onPurchaseComplete(@Nullable Product product) {
                        }

                        @Override
                        public void onPurchasesUpdated(@Nullable final List<? extends Product> products) {
                            // The fragment may be detached by the time the store replies, so both
                            // the activity and isAdded are checked again before touching views.
                            if (getActivity() != null && isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (isAdded())
                                            updateButtons();
                                        if (getActivity() instanceof BillingListener)
                                            ((BillingListener) getActivity()).onPurchasesUpdated(products);
                                    }
                                });
                            }
                        }

                        @Override
                        public Context getContext() {
                            return BuyFragment.this.getContext();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private void updateButtons() {
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        String defaultButtonText = getString(R.string.C0);
        // The promo state decides the discount label and button background; the free and plus
        // editions get the promo background, and other editions keep their current one.
        if (Notificator.shouldShowPromo(getActivity())) {
            if (promoLabel != null) {
                promoLabel.setVisibility(View.VISIBLE);
            }
            if (IxbeToApp.isFreeEdition(getActivity()) || IxbeToApp.isPlusEdition(getActivity())) {
                buyButton.setBackground(ThemeUtils.getPromoButtonBackground(getActivity()));
            }
        } else {
            if (promoLabel != null) {
                promoLabel.setVisibility(View.GONE);
            }
            buyButton.setBackground(ThemeUtils.getBuyButtonBackground(getActivity()));
        }

        if (Notificator.shouldShowPromo(getActivity())) {
            String priceString = BillingManager.getPriceString(getActivity(), SkuType.OneTimePromo);
            // If the notification text is 30, the label reads "TODAY ONLY 30% OFF"; it is shown
            // only outside the free and plus editions.
            String discountString = "TODAY ONLY " + NotificationHelper.getNotificationText(getActivity()) + "% OFF";
            if (saleView != null && !IxbeToApp.isFreeEdition(getActivity()) && !IxbeToApp.isPlusEdition(getActivity())) {
                saleView.setText(discountString);
                saleView.setVisibility(View.VISIBLE);
            }
            showPromoPrice(priceString);
        } else {
            String priceString = BillingManager.getPriceString(getActivity(), SkuType.OneTime);
            // Without a promo the button shows the regular price through the R.string.w1 template.
            String buyPriceString = String.format(getString(R.string.w1), priceString);
            buyButton.setText(buyPriceString, TextView.BufferType.SPANNABLE);
            if (saleView != null && !IxbeToApp.isFreeEdition(getActivity()) && !IxbeToApp.isPlusEdition(getActivity())) {
                saleView.setVisibility(View.INVISIBLE);
            }
        }

        // Falls back to the plain buy text when no price text ended up on the button.
        if (TextUtils.isEmpty(buyButton.getText())) {
            buyButton.setText(defaultButtonText);
        }

        buyButton.setOnClickListener(this);
    }

    private void showPromoPrice(String pricePromoString) {
        String priceString = BillingManager.getPriceString(getActivity(), SkuType.OneTime);
        // The full price comes first, then two non-breaking spaces and the promo price in bold
        // yellow; the full price is struck through.
        String fullPriceString = priceString + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + pricePromoString + "</font></b>";
        if (priceString != null) {
            // add strike-through to the full price
            Spanned spanned = Html.fromHtml(fullPriceString);
            buyButton.setText(spanned, TextView.BufferType.SPANNABLE);
            // The cast works because the text was set with BufferType.SPANNABLE, so the button
            // holds a mutable SpannableString.
            SpannableString spannable = (SpannableString) buyButton.getText();
            // The strike covers only the leading full price; for "$4.99" it spans indices 0 to 5,
            // and the HTML that follows does not move those offsets.
            spannable.setSpan(new StrikethroughSpan(), 0, priceString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void applyPromoAlternate() {
        // title without the trailing exclamation mark
        if (titleView != null) {
            String titleString = NotificationHelper.buildDiscountMessage(getActivity(), false);
            // Drops a single trailing "!" from the discount message, so a title ending in "!!"
            // keeps one.
            if (titleString.endsWith("!")) {
                titleString = titleString.substring(0, titleString.length() - 1);
            }
            titleView.setText(titleString);
        }

        // set the discount label
        if (promoLabel != null) {
            promoLabel.setText(getString(R.string.g2));
            // Unlike applyPromoStyle, this variant sets a fixed label text and color and leaves
            // the icons unchanged.
            promoLabel.setTextColor(getResources().getColor(R.color.j));
        }
    }

    private void applyPromoStyle() {
        // title without the trailing exclamation mark
        if (titleView != null) {
            String titleString = NotificationHelper.buildDiscountMessage(getActivity(), false);
            if (titleString.endsWith("!")) {
                titleString = titleString.substring(0, titleString.length() - 1);
            }
            titleView.setText(titleString);
        }

        // discount label and promo icons
        if (promoLabel != null)
            promoLabel.setText(NotificationHelper.getNotificationText(getActivity()) + "%");

        if (iconOne != null) {
            iconOne.setImageResource(R.drawable.D);
        }
        if (iconTwo != null) {
            iconTwo.setImageResource(R.drawable.D);
        }
        if (iconThree != null) {
            iconThree.setImageResource(R.drawable.D);
        }
        if (iconFour != null) {
            iconFour.setImageResource(R.drawable.D);
        }
    }

    /**
     * Used in the free edition when no promo runs, to restore the regular title and feature icons.
     */
    private void applyPlainStyle() {
        if (titleView != null) {
            String titleString = getString(R.string.C0);
            titleView.setText(titleString);
        }
        // replace the icons
        if (iconOne != null) {
            iconOne.setImageDrawable(ThemeUtils.getFeatureIcon(getActivity()));
        }
        if (iconTwo != null) {
            iconTwo.setImageDrawable(ThemeUtils.getFeatureIcon(getActivity()));
        }
        if (iconThree != null) {
            iconThree.setImageDrawable(ThemeUtils.getFeatureIcon(getActivity()));
        }
        if (iconFour != null) {
            iconFour.setImageDrawable(ThemeUtils.getFeatureIcon(getActivity()));
        }
    }

    private void clearPendingState() {
    }

    /**
     * Checks run in order and the first match wins, so the freemium, WordNet, free and plus
     * layouts take precedence over useSimpleLayout.
     */
    @Override
    protected int getLayoutId() {
        if (IxbeToApp.isFreemiumEdition(getContext())) {
            return R.layout.J;
        }
        if (IxbeToApp.isWordNetEdition(getContext())) {
            return R.layout.R;
        }
        if (IxbeToApp.isFreeEdition(getContext())) {
            return R.layout.H;
        }
        if (IxbeToApp.isPlusEdition(getContext())) {
            return R.layout.I;
        }
        if (useSimpleLayout) {
            return R.layout.j;
        }
        return R.layout.G;
    }
}
