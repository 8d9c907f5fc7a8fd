/*
 * Bottom sheet that offers the one-time upgrade and switches between regular and promotional
 * pricing. onCreate reads the source argument and edition flags into counterEnabled, and
 * onCreateView binds views and hides unused sections. onResume either dismisses when no upgrade is
 * needed, or fills promo text and icons and calls loadProducts, whose worker-thread store callback
 * runs updateBuyButton on the UI thread. A buy-button click starts the purchase for the SKU that
 * matches the shown price. The shared purchaseStarted flag tells onDestroy whether closing counts
 * as a close event and whether a trial-eligible activity is finished.
 */
package app.purchase2;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.billing.BillingManager;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;
import app.purchase.BuyFragment;

import com.fenlerel.ixbeto.monetization.SkuType;
import com.fenlerel.ixbeto.notifications.Notificator;
import com.fenlerel.ixbeto.viewer.BaseLicenseActivity;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.R;

import helpers.NotificationHelper;

import ui.theme.ThemeUtils;

import java.util.List;

import billing.BillingListener;
import billing.Product;

public class BuyPromoFragment extends BaseBottomSheetFragment implements View.OnClickListener {
    private TextView priceView;
    private TextView badgeView;
    private ProgressBar loadingBar;
    private Button buyButton;

    private ImageView featureIcon1;
    private ImageView featureIcon2;
    private ImageView featureIcon3;
    private ImageView featureIcon4;

    private TextView promoView;
    private View adContainer;
    private TextView remainingView;
    /**
     * Set in onCreate, before onCreateView and onResume read it. When false, the ad container may
     * be hidden and the trial-days text is refreshed on each resume.
     */
    private boolean counterEnabled;
    private SearchManager settings;
    private LicenseManager promoCounter;
    /**
     * Holds the "comes-from" argument and is passed into the click and close events. It stays null
     * when the argument is absent.
     */
    private String source;
    private View bannerContainer;
    private TextView saleBadge;

    /**
     * Zero or negative trial days select R.string.y0. Otherwise the count fills R.string.A0, so 5
     * days formats A0 with 5.
     */
    private String buildRemainingText() {
        int trialDays = promoCounter.getTrialDays();
        if (trialDays <= 0) {
            return getString(R.string.y0);
        } else {
            return String.format(getString(R.string.A0), trialDays);
        }
    }

    /**
     * Reset to false in onCreateView and set only by a buy-button click. onDestroy reads it to
     * skip the close event and the activity finish.
     */
    private boolean purchaseStarted;

    private void hideAdContainer() {
        // The ad area is hidden only when no ad config is set, and a layout without the view is
        // tolerated.
        if (settings.getAdConfig() == null && adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    private void hideBanner() {
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void loadProducts() {
        // The spinner replaces the button until updateBuyButton reverses this from the store
        // callback.
        loadingBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);

        final Thread thread = new Thread(new Runnable() {
            public void run() {
                // Gives this new thread its own Looper, which code relying on the current thread's
                // Looper needs when it runs off the main thread.
                Looper.prepare();
                if (getActivity() != null) {
                    BillingManager.showStore(getActivity(), new BillingListener() {
                        @Override
                        public void onPurchasesUpdated(@Nullable final List<? extends Product> data) {
                            // The callback may arrive after the fragment is detached. UI work is
                            // therefore posted to the main thread, and isAdded is checked again
                            // there before views are touched.
                            if (getActivity() != null && isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (isAdded()) {
                                            updateBuyButton();
                                        }

                                        // The store data is also forwarded to the host activity
                                        // when it listens for billing updates itself.
                                        if (getActivity() instanceof BillingListener) {
                                            ((BillingListener) getActivity()).onPurchasesUpdated(data);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onPurchaseComplete(@Nullable Product data) {

                        }

                        @Override
                        public Context getContext() {
                            return BuyPromoFragment.this.getContext();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Used by onResume when isAmericanHeritageFree holds and no promo is shown. It sets
     * R.string.C0 as the price text and the themed feature icon on each icon view present in the
     * layout.
     */
    private void applyPromoIcons() {
        //texts
        if (priceView != null) {
            priceView.setText(getString(R.string.C0));
        }

        //images
        if (featureIcon1 != null) {
            featureIcon1.setImageDrawable(ThemeUtils.getFeatureIcon(getActivity()));
        }

        if (featureIcon2 != null) {
            featureIcon2.setImageDrawable(ThemeUtils.getFeatureIcon(getActivity()));
        }

        if (featureIcon3 != null) {
            featureIcon3.setImageDrawable(ThemeUtils.getFeatureIcon(getActivity()));
        }

        if (featureIcon4 != null) {
            featureIcon4.setImageDrawable(ThemeUtils.getFeatureIcon(getActivity()));
        }
    }

    private void clearPromo() {
    }

    private void updateBuyButton() {
        loadingBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        // In the promo state the badge is shown. The promo background is applied only for
        // isAmericanHeritageFree or isAmericanHeritagePlus; for other editions the current
        // background is kept.
        if (Notificator.shouldShowPromo(getActivity())) {
            if (badgeView != null) {
                badgeView.setVisibility(View.VISIBLE);
            }

            if (IxbeToApp.isAmericanHeritageFree(getActivity()) || IxbeToApp.isAmericanHeritagePlus(getActivity())) {
                buyButton.setBackground(ThemeUtils.getPromoButtonBackground(getActivity()));
            }
        } else {
            if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }

            buyButton.setBackground(ThemeUtils.getBuyButtonBackground(getActivity()));
        }

        // Saved as fallback text, because the price lookups below may leave the button empty.
        String buyText = getString(R.string.C0);
        if (Notificator.shouldShowPromo(getActivity())) {
            String priceValue = BillingManager.getPriceString(getActivity(), SkuType.OneTimePromo);
            // For a notification text of 30 this reads "TODAY ONLY 30% OFF".
            String saleBadgeText = "TODAY ONLY " + NotificationHelper.getNotificationText(getActivity()) + "% OFF";
            saleBadge.setText(saleBadgeText);
            saleBadge.setVisibility(View.VISIBLE);
            showSalePrice(priceValue);
        } else {
            String priceValue = BillingManager.getPriceString(getActivity(), SkuType.OneTime);
            // R.string.w1 is formatted with the regular one-time price.
            String price = String.format(getString(R.string.w1), priceValue);
            buyButton.setText(price, TextView.BufferType.SPANNABLE);
            saleBadge.setVisibility(View.INVISIBLE);
        }

        //use the default text if price cannot be retrieved
        if (TextUtils.isEmpty(buyButton.getText())) {
            buyButton.setText(buyText);
        }
        // The listener is attached after the text is final, and each store callback attaches the
        // same listener again.
        buyButton.setOnClickListener(this);
    }

    /**
     * The regular price is drawn first and struck through, for example "$9.99  $4.99" with only
     * "$9.99" crossed out.
     */
    private void showSalePrice(String promoPrice) {
        String originalPrice = BillingManager.getPriceString(getActivity(), SkuType.OneTime);
        // Without a regular price the button text is left unchanged, and the fallback in
        // updateBuyButton applies only if that text is empty.
        if (originalPrice != null) {
            Spanned html = Html.fromHtml(originalPrice + "&nbsp;&nbsp;" + "<b><font color=\"#fee92c\">" + promoPrice + "</font></b>");
            buyButton.setText(html, TextView.BufferType.SPANNABLE);
            // The cast holds because the text was set with BufferType.SPANNABLE. Each &nbsp;
            // renders as a single character after the price, so offsets 0 to
            // originalPrice.length() cover only the regular price as long as that price contains
            // no HTML markup.
            Spannable spann = (Spannable) buyButton.getText();
            spann.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The base class inflates getLayoutId() and registers the resize listener. loadingBar,
        // buyButton and saleBadge are used later without null checks, so every layout must contain
        // them; the other views are optional.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        priceView = view.findViewById(R.id.A5);
        badgeView = view.findViewById(R.id.a4);
        loadingBar = view.findViewById(R.id.C2);
        buyButton = view.findViewById(R.id.J);

        featureIcon1 = view.findViewById(R.id.I0);
        featureIcon2 = view.findViewById(R.id.J0);
        featureIcon3 = view.findViewById(R.id.H0);
        featureIcon4 = view.findViewById(R.id.G0);

        promoView = view.findViewById(R.id.p1);
        remainingView = view.findViewById(R.id.H5);
        adContainer = view.findViewById(R.id.f3);
        bannerContainer = view.findViewById(R.id.e3);
        saleBadge = view.findViewById(R.id.F5);

        // A new view starts with no purchase in progress.
        purchaseStarted = false;

        if (!counterEnabled) {
            hideAdContainer();
        }

        // The banner is hidden when isTttAvailable is false or for the limited edition.
        if (!IxbeToApp.isTttAvailable(getActivity()) || IxbeToApp.isLimitedEdition(getActivity())) {
            hideBanner();
        }

        if (IxbeToApp.isAmericanHeritageFree(getActivity())) {
            if (promoView != null) {
                promoView.setText(getString(R.string.F0));
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing without a buy-button click logs a close event with source. For trial-eligible
        // users it also finishes the host activity.
        if (!purchaseStarted) {
            if (IxbeToApp.isEligibleForTrial(getActivity())) {
                getActivity().finish();
            }

            PremiumCardTracker.logEvent(getActivity(), BuyFragment.buildCloseEvent(source));
        }

        // PurchaseChecker.check runs only while isChecked reports false, whether or not a purchase
        // was started.
        if (!PurchaseChecker.isChecked(getActivity())) {
            PurchaseChecker.check(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume so the trial-day count stays current.
        if (!counterEnabled && remainingView != null) {
            remainingView.setText(buildRemainingText());
        }

        // When no upgrade is needed, the sheet closes without loading products.
        if (!IxbeToApp.isUpgradeNeeded(getActivity())) {
            dismiss();
        } else {
            // In the promo state, isAmericanHeritageFree gets the badge text and promo icons,
            // isCollinsFreemium gets the discount text, and other editions get nothing. Without a
            // promo, only isAmericanHeritageFree gets its icons.
            if (Notificator.shouldShowPromo(getActivity())) {
                if (IxbeToApp.isAmericanHeritageFree(getActivity())) {
                    showPriceAndIcons();
                } else if (IxbeToApp.isCollinsFreemium(getActivity())) {
                    showAdsText();
                } else {
                    clearPromo();
                }
            } else if (IxbeToApp.isAmericanHeritageFree(getActivity())) {
                applyPromoIcons();
            }

            // Store data is loaded again on every resume, each time on a new thread.
            loadProducts();
        }
    }

    private void showPriceAndIcons() {
        if (badgeView != null) {
            badgeView.setText(NotificationHelper.getNotificationText(getActivity()));
        }

        //images
        if (featureIcon1 != null) {
            featureIcon1.setImageResource(R.drawable.D);
        }

        if (featureIcon2 != null) {
            featureIcon2.setImageResource(R.drawable.D);
        }

        if (featureIcon3 != null) {
            featureIcon3.setImageResource(R.drawable.D);
        }

        if (featureIcon4 != null) {
            featureIcon4.setImageResource(R.drawable.D);
        }
    }

    private void showAdsText() {
        if (priceView != null) {
            String discountString = NotificationHelper.buildDiscountMessage(getActivity(), false);

            //remove ! mark
            if (discountString.endsWith("!")) {
                // Only one trailing mark is removed, so "Save now!" becomes "Save now".
                discountString = discountString.substring(0, discountString.length() - 1);
            }

            priceView.setText(discountString);
        }

        if (badgeView != null) {
            badgeView.setText(getString(R.string.g2));
            badgeView.setTextColor(getResources().getColor(R.color.j));
        }
    }

    @Override
    public void onClick(final View v) {
        // Any click dismisses the sheet below, but only the buy button starts a purchase.
        if (v == buyButton) {
            // Set first, so the onDestroy that follows dismiss skips the close event.
            purchaseStarted = true;
            PremiumCardTracker.logEvent(getActivity(), BuyFragment.buildClickEvent(source));

            if (getActivity() instanceof BillingListener) {
                // The SKU mirrors the price chosen in updateBuyButton, so the purchase matches the
                // price shown.
                if (Notificator.shouldShowPromo(getActivity())) {
                    ((BaseLicenseActivity) getActivity()).startPurchase(SkuType.OneTimePromo);
                } else {
                    ((BaseLicenseActivity) getActivity()).startPurchase(SkuType.OneTime);
                }

            } else {
                // A host activity that is not a BillingListener is reported as an
                // IllegalStateException.
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
            }
        }

        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            source = getArguments().getString("comes-from");
        }

        // Each singleton is fetched only if it is not already set on this instance.
        if (settings == null) {
            settings = SearchManager.getInstance(getContext());
        }

        if (promoCounter == null) {
            promoCounter = LicenseManager.getInstance(getContext());
        }

        // When a license is required, counterEnabled follows isTrialCounterHidden or the Plus
        // edition. Otherwise it becomes true only for the four listed editions and keeps its
        // default false for others.
        if (settings.isLicenseRequired()) {
            counterEnabled = SearchManager.getInstance(getContext()).isTrialCounterHidden() || IxbeToApp.isAmericanHeritagePlus(getContext());

            promoCounter.isPermitted(settings.getPermitCodeA(), settings.getPermitCodeB());
        } else {
            if (IxbeToApp.isOxfordEnglishEdition(getActivity()) ||
                    IxbeToApp.isCollinsFreemium(getActivity()) ||
                    IxbeToApp.isMiniBulgarianEdition(getActivity()) ||
                    IxbeToApp.isAmericanHeritageFree(getActivity())) {
                counterEnabled = true;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // Chooses R.layout.l for isAmericanHeritagePlus and R.layout.k for every other edition.
        // The base onCreateView inflates the result.
        int resId;

        if (IxbeToApp.isAmericanHeritagePlus(getActivity())) {
            resId = R.layout.l;
        } else {
            resId = R.layout.k;
        }

        return resId;
    }
}
