/*
 * Base activity that turns billing callbacks into a stored subscribed flag, analytics events and
 * calls to abstract UI hooks that subclasses implement. Purchases come in through
 * onPurchaseComplete, for a single new purchase, and onPurchasesUpdated, for the owned state held
 * by BillingManager. A purchase query starts from onCreate on a fresh launch, or waits behind the
 * pendingRecheck flag for onResume after a restore or a stop. checkLicense, showRedeemDialog and
 * onRedeemDialogDismissed handle the separate redeem path through DeviceIdStore and InstallInfo.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.fenlerel.msconnect.PurchaseHelper;
import com.fenlerel.ixbeto.monetization.PurchaseType;
import com.fenlerel.ixbeto.monetization.SkuType;

import app.ui2.AnalyticsReporter;
import app.billing.BillingManager;
import app.device.ContextProvider;
import app.device.DeviceIdStore;
import app.device.RedeemDialog;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import analytics.attribution.ResourceLoader;
import app.metrics.DeviceUsageReporter;
import ixbeto.NetworkState;
import billing.BillingListener;
import billing.Product;
import billing.SubscriptionPrefs;
import app.install.DataInitializer;
import app.install.InstallInfo;
import install.IntroPrefs;
import app.ui.ThemeActivity;
import app.device2.Connectivity;

import java.util.List;

public abstract class BaseLicenseActivity extends ThemeActivity implements BillingListener, ContextProvider, IxbeToApp.Refreshable {
    /**
     * Set by onStop and by onCreate on a restored instance, and cleared at the end of onResume;
     * while true, the next onResume may query purchases again.
     */
    private boolean pendingRecheck;

    private void logPurchaseEvent(@Nullable Product product) {
        if (product == null) {
            return;
        }
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, product.getPriceCurrencyCode());

        // price is reported in micro units
        double valueToSum = product.getPriceAmountMicros() / Math.pow(10, 6);
        // A product with any free-trial days is logged as a trial start; otherwise it is logged as
        // a subscription.
        String attrName = product.getFreeTrialDays() > 0 ? AppEventsConstants.EVENT_NAME_START_TRIAL
                : AppEventsConstants.EVENT_NAME_SUBSCRIBE;

        logger.logEvent(attrName, valueToSum, params);
    }

    @Override
    public void onPurchaseComplete(@Nullable Product p) {
        if (p == null) {
            return;
        }
        String purchase = p.getProductId();
        // The purchased flag is set before the type is known, so an Unknown or None type also sets
        // it.
        AnalyticsReporter.setInAppPurchased(this, true);

        SubscriptionPrefs.recordTimestamp(this, purchase);
        PurchaseType pt = PurchaseType.typeOf(purchase);

        if (NetworkState.isMsConnectEnabled(this)) {
            PurchaseHelper.activatePurchase(this, p);
        }

        // Only subscriptions reach the app-events logger, and only when the app's flag enables it.
        if (IxbeToApp.isFacebookEnabled(this) && pt == PurchaseType.Subscription) {
            logPurchaseEvent(p);
        }

        if (pt == PurchaseType.OneTime || pt == PurchaseType.Subscription) {
            ResourceLoader.trackPurchase(getApplicationContext(), p.getProductId());
        }

        // Unknown gets the same hooks as Subscription, and OneTime only refreshes the UI. None
        // falls to the default branch and gets no UI refresh.
        switch (pt) {
            case Subscription:
                refreshPurchaseUi();
                onSubscriptionActive();
                onSubscriptionRenewed();
                break;
            case OneTime:
                refreshPurchaseUi();
                break;
            case Unknown:
                refreshPurchaseUi();
                onSubscriptionActive();
                onSubscriptionRenewed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPurchasesUpdated(@Nullable List<? extends Product> purchases) {
        // The list argument is not read. The owned state comes from BillingManager, where null or
        // None means nothing is owned.
        PurchaseType kind = BillingManager.getPurchaseKind();
        boolean isPurchased = kind != null && kind != PurchaseType.None;
        if (!isPurchased) {
            // Only a user stored as subscribed is downgraded, so onPremiumLost runs once per loss
            // and not on every update.
            if (SubscriptionPrefs.isSubscribed(this)) {
                SubscriptionPrefs.setSubscribed(this, false);
                onPremiumLost();
                // After premium is lost the search manager is reset, and it is initialized again
                // if the reset left it uninitialized.
                SearchManager.getInstance(this).reset();
                if (!SearchManager.getInstance(this).isInitialized()) {
                    SearchManager.getInstance(this).initialize();
                }
            }
        } else if (kind == PurchaseType.Subscription) {
            // Only a Subscription sets the stored flag; a OneTime purchase leaves it as it is.
            SubscriptionPrefs.setSubscribed(this, true);
        }

        // Analytics and UI are updated on every call, whether or not anything changed.
        AnalyticsReporter.setInAppPurchased(this, isPurchased);
        refreshPurchaseUi();
    }

    protected abstract void onPremiumLost();

    protected abstract void onSubscriptionActive();

    protected abstract void onSubscriptionRenewed();

    protected abstract void refreshPurchaseUi();

    protected abstract void onLicenseRevalidated();

    @Override
    public void refresh() {
        PurchaseType.init(this);
    }

    protected void launchPurchase(SkuType skuType) {
        try {
            // When purchasing is not possible, the toast shows one message for an offline device
            // and a different one for an online device.
            if (BillingManager.canPurchase()) {
                LicenseManager.getInstance(this).getTrialDays();
                String currentSku = SkuType.getSkuFor(this, skuType);
                BillingManager.launchPurchase(this,
                        this, currentSku);
            } else {
                if (!Connectivity.isConnected(this)) {
                    Toast.makeText(this, getString(R.string.c1), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.l), Toast.LENGTH_LONG).show();
                }
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from the billing calls is shown to the user as its message
            // text.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void checkLicense() {
        // Install info is refreshed before DataInitializer runs, and the redeem state is read only
        // once its ready callback fires.
        InstallInfo.refresh(this);
        DataInitializer.init(this, new DeviceIdStore.ReadyListener() {
            @Override
            public void onReady() {
                // syncNow's result goes both to analytics and to IntroPrefs, so a false result is
                // recorded as well as a true one.
                boolean isValid = DeviceIdStore.getInstance().syncNow();
                AnalyticsReporter.setRedeemRegistered(BaseLicenseActivity.this, isValid);
                IntroPrefs.setRedeemed(BaseLicenseActivity.this, isValid);
                if (isValid) {
                    onLicenseRevalidated();
                }
            }
        });
    }

    @Override
    public Context getContext() {
        return this;
    }

    protected abstract boolean shouldCheckPurchases();

    public void onAccountChanged(String email) {
        // Closes the activity when the app reports trial eligibility after an account change; the
        // email is not read.
        if (IxbeToApp.isEligibleForTrial(this)) {
            finish();
        }
    }

    public void startPurchase(SkuType sku) {
        launchPurchase(sku);
    }

    protected void queryPurchases() {
        BillingManager.showStore(this, this);
    }

    public void showRedeemDialog(boolean closeOnExit) {
        DeviceIdStore deviceIdStore = DeviceIdStore.getInstance();
        // No dialog is shown when the store is missing or when syncNow already reports a valid
        // redeem.
        if (deviceIdStore == null || deviceIdStore.syncNow()) {
            return;
        }

        RedeemDialog redeemDialog = new RedeemDialog();
        Bundle args = new Bundle();
        // closeOnExit travels in the fragment arguments, so it survives the dialog being
        // recreated.
        args.putBoolean("closeOnExit", closeOnExit);
        redeemDialog.setArguments(args);
        redeemDialog.show(getSupportFragmentManager(), "RedeemDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Billing sees the result before the superclass does.
        BillingManager.handleActivityResult(this, requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch queries purchases at once if the subclass asks for it. A restored one
        // skips shouldCheckPurchases and leaves the check to onResume.
        if (savedInstanceState == null) {
            pendingRecheck = false;

            if (shouldCheckPurchases()) {
                queryPurchases();
            }
        } else {
            pendingRecheck = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingRecheck) {
            // The recheck is skipped only when BillingManager reports a premium user while the
            // stored flag says not subscribed.
            if (SubscriptionPrefs.isSubscribed(this) || !BillingManager.isPremiumUser()) {
                queryPurchases();
            }
        }
        // The flag is cleared even when no query ran, so each stop or restore leads to at most one
        // recheck.
        pendingRecheck = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Device usage reporting is turned off whenever ads are enabled.
        if (IxbeToApp.isAdEnabled(this)) {
            DeviceUsageReporter.enableReporting(false);
        }
    }

    @Override
    protected void onStop() {
        // Set before super.onStop, so the next onResume checks purchases again when the activity
        // returns.
        pendingRecheck = true;

        super.onStop();
    }

    @Override
    public void onRedeemDialogDismissed(RedeemDialog dialog) {
        // When a redeem is required, dismissing the dialog without redeeming closes the activity.
        if (InstallInfo.isRedeemRequired(this)) {
            if (!dialog.isRedeemed()) {
                finish();
            }
        }
    }
}
