/*
 * Shows a full-window offer for the yearly subscription with three exits: buy, skip and close. The
 * host activity must implement OfferListener, which onAttach checks. Skip is the only exit that
 * calls onOfferDeclined; close just dismisses. Prices load as in the other purchase dialogs: a
 * background thread calls BillingManager.showStore, and onPurchasesUpdated writes the yearly price
 * into one label on the UI thread before forwarding the list to the host.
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

import androidx.annotation.NonNull;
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

import java.util.List;

public class YearlyOfferDialog extends BaseDialogFragment implements View.OnClickListener, BillingListener {

	/**
	 * Host callback, called once per skip click, right after dismiss has been requested.
	 */
	public interface OfferListener {
		void onOfferDeclined();
	}

	public static final String TAG = YearlyOfferDialog.class.getCanonicalName();

	private ImageView closeButton;
	private Button yearlyBuyButton;
	private Button skipButton;
	private TextView priceLabel;

	private String source;
	/**
	 * Set in onAttach and not null afterwards, because onAttach throws when the host lacks
	 * OfferListener.
	 */
	private OfferListener listener;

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
					BillingManager.showStore(getActivity(), YearlyOfferDialog.this);
			}
		});
		timer.start();
	}

	/**
	 * Only a leading space is added, so "9.99" becomes " 9.99". YearlyPriceDialog pads both sides
	 * instead.
	 */
	private void updatePrice() {
		String price = BillingManager.getPriceString(getActivity(), SkuType.SubYearly);
		price = " " + price;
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
	 * onAttach runs before onCreate and before any click. A host without OfferListener therefore
	 * fails here with IllegalStateException instead of on the first skip.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// the host activity must implement OfferListener
		if (getActivity() instanceof OfferListener) {
			listener = (OfferListener) getActivity();
		} else {
			throw new IllegalStateException("The activity that shows this dialog must implement Subscription6Callback");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == skipButton) {
			// The dismiss is requested before the host hears of the decline.
			dismiss();
			listener.onOfferDeclined();
		} else if (v == yearlyBuyButton) {
			// Buy always requests SubYearly. The click is logged first with the source from the
			// arguments, which may be null.
			PremiumCardTracker.logEvent(getActivity(), BuyFragment.buildClickEvent(source));
			if (getActivity() instanceof BillingListener) {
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
		// Posting delays the scroll until after layout, when getBottom is measured.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});

		yearlyBuyButton = view.findViewById(R.id.N5);
		skipButton = view.findViewById(R.id.r);
		closeButton = view.findViewById(R.id.e0);
		priceLabel = view.findViewById(R.id.m3);

		yearlyBuyButton.setOnClickListener(this);
		skipButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// Price loading starts after priceLabel is bound, because its callback writes into it.
		refreshPrices();

		return view;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.Q;
	}

	@Override
	protected int getMaxWidthDp() {
		return 350;
	}
}
