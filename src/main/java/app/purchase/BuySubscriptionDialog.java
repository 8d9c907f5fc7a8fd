/*
 * Shows a full-window purchase dialog where the user picks a yearly or monthly subscription and
 * starts buying it through the host activity. After the views are bound, a background thread asks
 * BillingManager.showStore for store data. The answer comes back through onPurchasesUpdated, which
 * on the UI thread fills in the price texts, selects the yearly option and passes the list on to
 * the host. onClick keeps selectedPlan in step with whichever details panel is visible, so the buy
 * button requests the plan the user tapped last.
 */
package app.purchase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.billing.BillingManager;
import billing.BillingListener;
import billing.Product;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;
import com.fenlerel.ixbeto.monetization.SkuType;
import com.fenlerel.ixbeto.viewer.BaseLicenseActivity;
import com.fenlerel.ixbeto.viewer.R;
import config.AppConfig;

import java.util.List;

public class BuySubscriptionDialog extends BaseDialogFragment implements View.OnClickListener, BillingListener {

	public static final String TAG = BuySubscriptionDialog.class.getCanonicalName();

	private RelativeLayout yearlyOption;
	private RelativeLayout yearlyDetails;
	private RelativeLayout monthlyOption;
	private RelativeLayout monthlyDetails;
	private Button buyButton;
	private ImageView closeButton;
	private TextView yearlyTitle;
	private TextView yearlyPrice;
	private TextView monthlyTitle;
	private TextView monthlyPrice;
	private TextView trialTitle;
	// copies of the texts above, shown in the second section of the layout
	private TextView yearlyTitleSummary;
	private TextView yearlyPriceSummary;
	private TextView monthlyTitleSummary;
	private TextView monthlyPriceSummary;
	private TextView trialTitleSummary;


	private String source;
	/**
	 * Plan handed to startPurchase; it stays null until an option is clicked or the price callback
	 * taps the yearly row.
	 */
	private SkuType selectedPlan;
	/**
	 * Both singletons are fetched in onCreate from the fragment's context.
	 */
	private SearchManager billingManager;
	private LicenseManager subscriptionStore;

	/**
	 * Each call starts a new thread. Looper.prepare gives that thread a Looper before showStore
	 * runs on it, and the activity check skips the query if the fragment has already detached.
	 */
	private void refreshPrices() {
		// prices are loaded off the UI thread; the result comes back through onPurchasesUpdated
		Thread timer = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				if (getActivity() != null)
					BillingManager.showStore(getActivity(), BuySubscriptionDialog.this);
			}
		});
		timer.start();
	}

	/**
	 * Reads the yearly and monthly price strings plus a per-month label for the yearly SKU, and
	 * formats them through string resources. It then copies each finished text into its summary
	 * twin, so both sections always match. It touches views, so it must run on the UI thread after
	 * onCreateView has bound them.
	 */
	private void updatePrices() {
		String yearlyPrice = BillingManager.getPriceString(getActivity(), SkuType.SubYearly);
		String monthlyPrice = BillingManager.getPriceString(getActivity(), SkuType.SubMonthly);
		String yearlyMonthlyPrice = BillingManager.getMonthlyPriceLabel(SkuType.getSkuFor(getActivity(), SkuType.SubYearly));

		trialTitle.setText(getString(R.string.F1, AppConfig.getYearlySaving(getActivity())));

		yearlyTitle.setText(getString(R.string.B1, yearlyPrice));
		this.yearlyPrice.setText(getString(R.string.y1, yearlyMonthlyPrice));
		monthlyTitle.setText(getString(R.string.y1, monthlyPrice));
		// The monthly price box reuses the monthly title text instead of formatting it a second
		// time.
		this.monthlyPrice.setText(monthlyTitle.getText());

		trialTitleSummary.setText(trialTitle.getText());
		yearlyTitleSummary.setText(yearlyTitle.getText());
		yearlyPriceSummary.setText(this.yearlyPrice.getText());
		monthlyTitleSummary.setText(monthlyTitle.getText());
		monthlyPriceSummary.setText(this.monthlyPrice.getText());
	}

	@Override
	public void onPurchaseComplete(@Nullable Product product) {
	}

	@Override
	public void onPurchasesUpdated(@Nullable final List<? extends Product> purchases) {
		// Runs on the billing thread. Results that arrive once the dialog is gone are dropped, and
		// runOnUiThread moves the view work to the UI thread.
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// isAdded is checked again because the fragment can detach between posting and
					// running.
					if (isAdded()) {
						updatePrices();
						// The simulated tap goes through onClick, which shows the yearly details
						// and sets selectedPlan to SubYearly as the default.
						yearlyOption.callOnClick();
					}

					// The list is forwarded even when the fragment is no longer added.
					if (getActivity() instanceof BillingListener) {
						((BillingListener) getActivity()).onPurchasesUpdated(purchases);
					}
				}
			});
		}
	}

	public Context getHostContext() {
		return getContext();
	}

	/**
	 * Clicked views are compared by identity with the bound fields. After an option tap exactly
	 * one details panel is visible.
	 */
	@Override
	public void onClick(View v) {
		if (v == yearlyOption) {
			yearlyDetails.setVisibility(View.VISIBLE);
			monthlyDetails.setVisibility(View.GONE);
			selectedPlan = SkuType.SubYearly;

		} else if (v == monthlyOption) {
			yearlyDetails.setVisibility(View.GONE);
			monthlyDetails.setVisibility(View.VISIBLE);
			selectedPlan = SkuType.SubMonthly;

		} else if (v == buyButton) {
			// The click is logged before the purchase starts, tagged with the source from the
			// arguments, which may be null.
			PremiumCardTracker.logEvent(getActivity(), BuyFragment.buildClickEvent(source));
			if (getActivity() instanceof BillingListener) {
				((BaseLicenseActivity) getActivity()).startPurchase(selectedPlan);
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

		// Without arguments or without the "comes-from" key, source stays null.
		if (getArguments() != null) {
			if (getArguments().containsKey("comes-from")) {
				source = getArguments().getString("comes-from");
			}
		}
		if (billingManager == null) {
			billingManager = SearchManager.getInstance(getContext());
		}
		if (subscriptionStore == null) {
			subscriptionStore = LicenseManager.getInstance(getContext());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog wraps an empty RelativeLayout with no title bar, a transparent background and
		// a window that matches the parent both ways. The content shown comes from onCreateView.
		RelativeLayout root = new RelativeLayout(getActivity());
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Dialog fullscreenDialog = new Dialog(getActivity());
		fullscreenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fullscreenDialog.setContentView(root);
		fullscreenDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		fullscreenDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		return fullscreenDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		final ScrollView scrollView = view.findViewById(R.id.T2);
		// Posting delays the scroll until after layout, when getBottom has a real value.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});

		buyButton = view.findViewById(R.id.l);
		yearlyOption = view.findViewById(R.id.N5);
		yearlyDetails = view.findViewById(R.id.O5);
		monthlyOption = view.findViewById(R.id.b2);
		monthlyDetails = view.findViewById(R.id.c2);
		closeButton = view.findViewById(R.id.e0);

		trialTitle = view.findViewById(R.id.l0);
		yearlyTitle = view.findViewById(R.id.x2);
		monthlyTitle = view.findViewById(R.id.p2);
		yearlyPrice = view.findViewById(R.id.t2);
		monthlyPrice = view.findViewById(R.id.r2);

		trialTitleSummary = view.findViewById(R.id.m0);
		yearlyTitleSummary = view.findViewById(R.id.y2);
		monthlyTitleSummary = view.findViewById(R.id.q2);
		yearlyPriceSummary = view.findViewById(R.id.u2);
		monthlyPriceSummary = view.findViewById(R.id.s2);

		buyButton.setOnClickListener(this);
		yearlyOption.setOnClickListener(this);
		monthlyOption.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// Price loading starts only after every view is bound, because its result writes into
		// them.
		refreshPrices();

		return view;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.N;
	}

	@Override
	protected int getMaxWidthDp() {
		return 350;
	}
}
