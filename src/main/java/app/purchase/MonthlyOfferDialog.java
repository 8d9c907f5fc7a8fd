/*
 * Shows a full-window offer for the monthly subscription alone, with a buy button and a close
 * button. onCreateView binds the views and starts a background store query. The answer comes back
 * through onPurchasesUpdated, which fills in the two price texts on the UI thread and passes the
 * list on to the host activity. Each resume records through SubscriptionStatus.markShown that this
 * offer was seen, and YearlyPriceDialog reads that mark.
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
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.billing.BillingManager;
import billing.BillingListener;
import billing.Product;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;
import billing.SubscriptionStatus;
import com.fenlerel.ixbeto.monetization.SkuType;
import com.fenlerel.ixbeto.viewer.BaseLicenseActivity;
import com.fenlerel.ixbeto.viewer.R;

import java.util.List;

public class MonthlyOfferDialog extends BaseDialogFragment implements View.OnClickListener, BillingListener {

	public static final String TAG = MonthlyOfferDialog.class.getCanonicalName();

	private Button buyButton;
	private ImageView closeButton;
	private TextView monthlyDescription;
	private TextView priceTitle;

	private String source;
	private SearchManager billingManager;
	private LicenseManager subscriptionStore;

	/**
	 * One new thread per call. Looper.prepare runs on it before showStore, and nothing is queried
	 * once the fragment has no activity.
	 */
	private void refreshPrices() {
		// prices are loaded off the UI thread; the result comes back through onPurchasesUpdated
		Thread timer = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				if (getActivity() != null)
					BillingManager.showStore(getActivity(), MonthlyOfferDialog.this);
			}
		});
		timer.start();
	}

	/**
	 * Two different BillingManager strings for the same monthly SKU: the formatted one goes into
	 * the title as is, while the plain one is inserted into the description resource.
	 */
	private void updatePrices() {
		String monthlyTitle = BillingManager.getFormattedPrice(getActivity(), SkuType.SubMonthly);
		String monthlyPrice = BillingManager.getPriceString(getActivity(), SkuType.SubMonthly);

		priceTitle.setText(monthlyTitle);
		monthlyDescription.setText(getString(R.string.z1, monthlyPrice));
	}

	@Override
	public void onPurchaseComplete(@Nullable Product product) {
	}

	@Override
	public void onPurchasesUpdated(@Nullable final List<? extends Product> purchases) {
		// Results that arrive after detach are dropped. The rest are handled on the UI thread,
		// where isAdded is checked again before the views are touched.
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						updatePrices();
					}

					// The host receives the purchase list whether or not the prices were redrawn.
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

	@Override
	public void onClick(View v) {
		// Buy always requests SubMonthly. The click is logged first with the source from the
		// arguments.
		if (v == buyButton) {
			PremiumCardTracker.logEvent(getActivity(), BuyFragment.buildClickEvent(source));
			if (getActivity() instanceof BillingListener) {
				((BaseLicenseActivity) getActivity()).startPurchase(SkuType.SubMonthly);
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
		// The dialog has no title bar, a transparent background and a window stretched to match
		// the parent.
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

		buyButton = view.findViewById(R.id.b2);
		closeButton = view.findViewById(R.id.e0);
		priceTitle = view.findViewById(R.id.m3);
		monthlyDescription = view.findViewById(R.id.l3);

		buyButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// Price loading starts only after the price views are bound, because its callback writes
		// into them.
		refreshPrices();

		return view;
	}

	/**
	 * YearlyPriceDialog checks this mark through wasShownOnce before calling its host's
	 * onDismissedWithoutPurchase.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the dialog resumes: the down-sell counts as shown.
		SubscriptionStatus.markShown(getActivity());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.P;
	}

	@Override
	protected int getMaxWidthDp() {
		return 350;
	}
}
