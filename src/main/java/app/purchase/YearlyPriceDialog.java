/*
 * Shows a full-window offer for the yearly subscription. When it closes without a buy click, it
 * tells the host through onDismissedWithoutPurchase. The purchased flag is reset in onCreate, set
 * by the buy click, and read in onDismiss together with SubscriptionStatus.wasShownOnce, the mark
 * that MonthlyOfferDialog sets on each resume. onAttach requires the host to implement
 * DismissListener. Prices load as in the other purchase dialogs: a background thread queries the
 * store, and onPurchasesUpdated writes the yearly price on the UI thread.
 */
package app.purchase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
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

public class YearlyPriceDialog extends BaseDialogFragment implements View.OnClickListener, BillingListener {

	/**
	 * Called from onDismiss, at most once per dismissal, and only when the conditions checked
	 * there hold.
	 */
	public interface DismissListener {
		void onDismissedWithoutPurchase();
	}

	public static final String TAG = YearlyPriceDialog.class.getCanonicalName();

	private Button buyButton;
	private ImageView closeButton;
	private TextView priceLabel;

	/**
	 * True once buy has been tapped on this instance. It records the click, not a completed
	 * purchase.
	 */
	private boolean purchased;
	private String source;
	/**
	 * Set in onAttach; that method throws if the host does not implement DismissListener.
	 */
	private DismissListener listener;

	private SearchManager billingManager;
	private LicenseManager subscriptionStore;

	/**
	 * One new thread per call. Looper.prepare runs before showStore on it, and the query is
	 * skipped once the fragment has no activity.
	 */
	private void refreshPrices() {
		// prices are loaded off the UI thread; the result comes back through onPurchasesUpdated
		Thread timer = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				if (getActivity() != null)
					BillingManager.showStore(getActivity(), YearlyPriceDialog.this);
			}
		});
		timer.start();
	}

	/**
	 * Pads the price on both sides, so "9.99" becomes " 9.99 ".
	 */
	private void updatePrice() {
		String price = BillingManager.getPriceString(getActivity(), SkuType.SubYearly);
		price = " " + price + " ";
		priceLabel.setText(price);
	}

	@Override
	public void onPurchaseComplete(@Nullable Product product) {
	}

	@Override
	public void onPurchasesUpdated(@Nullable final List<? extends Product> purchases) {
		// Late results after detach are dropped. The rest go to the UI thread, where isAdded is
		// checked again before the label is written.
		if (getActivity() != null && isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						updatePrice();
					}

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
	 * onAttach runs before onCreate, so a missing DismissListener fails at attach time, before any
	 * click.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// the host activity must implement DismissListener
		if (getActivity() instanceof DismissListener) {
			listener = (DismissListener) getActivity();
		} else {
			throw new IllegalStateException("The activity that shows this dialog must implement Subscription51Callback");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == buyButton) {
			// Set before the purchase starts, so any later dismissal of this dialog skips the host
			// callback.
			purchased = true;
			PremiumCardTracker.logEvent(getActivity(), BuyFragment.buildClickEvent(source));
			if (getActivity() instanceof BillingListener) {
				((BaseLicenseActivity) getActivity()).startPurchase(SkuType.SubYearly);
			} else {
				throw new IllegalStateException("BuyFragment must be called from activity that implements BillingListener.");
			}

		} else if (v == closeButton) {
			// Close only dismisses; onDismiss then decides whether the host is told.
			dismiss();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			if (getArguments().containsKey("comes-from")) {
				source = getArguments().getString("comes-from");
			}
		}
		// Reset on every creation, including recreation, so the flag starts false for each new
		// instance.
		purchased = false;
		if (billingManager == null) {
			billingManager = SearchManager.getInstance(getContext());
		}
		if (subscriptionStore == null) {
			subscriptionStore = LicenseManager.getInstance(getContext());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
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

		// Posting delays the scroll until after layout, when getBottom is measured.
		final ScrollView scrollView = view.findViewById(R.id.T2);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});

		buyButton = view.findViewById(R.id.N5);
		closeButton = view.findViewById(R.id.e0);
		priceLabel = view.findViewById(R.id.m3);

		closeButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);

		// Price loading starts after priceLabel is bound, because its callback writes into it.
		refreshPrices();

		return view;
	}

	/**
	 * Example: closing with purchased false and no mark from the monthly offer yet gives one
	 * callback. Closing after that offer has resumed once gives none.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The host is notified only when no buy was clicked and its down-sell has not been shown
		// yet. Closing after a buy click therefore stays silent even if the purchase failed.
		if (!purchased && listener != null && !SubscriptionStatus.wasShownOnce(getActivity())) {
			listener.onDismissedWithoutPurchase();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.O;
	}

	@Override
	protected int getMaxWidthDp() {
		return 350;
	}
}
