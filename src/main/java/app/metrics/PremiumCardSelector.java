/*
 * Picks which upsell card an UpsellBannerView shows, rotating through the hyphen-separated order
 * from AppConfig.getEditionCodes. showCardWithListener reads the current card and its expiry from
 * default SharedPreferences, advances via resolveCard and nextCard once 10 seconds have passed,
 * applies the matching style and writes both values back. PremiumCardTracker reads the same
 * next-premium-card key when it logs clicks. An active promo short-circuits all of this. The order
 * is read only in loadCardOrder, so that method must be called again to pick up new codes.
 */
package app.metrics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import app.dictionary.config.SearchManager;
import com.fenlerel.ixbeto.notifications.Notificator;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import config.AppConfig;

/**
 * Chooses the premium upsell card to show, rotating through the configured card order.
 */
public class PremiumCardSelector {

	private String[] cardOrder;

	public PremiumCardSelector() {
		loadCardOrder();
	}

	private String getDefaultCard(Context context) {
		if (IxbeToApp.isWordNetEdition(context)) {
			return resolveCard(context, "offline");
		}
		return "offline";
	}

	/**
	 * Returns the entry after card in cardOrder, wrapping to the first; a name not in the order
	 * also yields the first. For example, with order offline-ads-premium, "ads" gives "premium"
	 * and "premium" wraps to "offline".
	 */
	private String nextCard(String card) {
		if (cardOrder == null) {
			return card;
		}

		if (card == null) {
			return card;
		}

		int cardIndex = -1;

		for (int i = 0; i < cardOrder.length; i++) {
			if (card.equals(cardOrder[i])) {
				cardIndex = i;
				break;
			}
		}

		if (cardIndex >= cardOrder.length - 1) {
			card = cardOrder[0];
		} else {
			card = cardOrder[cardIndex + 1];
		}

		return card;
	}

	/**
	 * Steps at most five times, skipping cards the edition can't use (for example "ads" on an
	 * ad-free edition), and falls back to "premium" when no step is accepted. Names outside the
	 * switch are never accepted.
	 */
	private String resolveCard(Context context, String card) {
		if (IxbeToApp.isThesaurusEdition(context)) {
			return "theusaurus";
		}

		String failSafeCard = "premium";
		for (int attempt = 0; ; ++attempt) {
			if (attempt == 5) { // too many attempts, so we return premium card
				return failSafeCard;
			}
			card = nextCard(card);
			boolean found = false;
			switch (card) {
				case "offline":
					if (!IxbeToApp.isWordNetEdition(context)) {
						found = true;
					}
					break;
				case "ads":
					if (!IxbeToApp.isAdFreeEdition(context)) {
						found = true;
					}
					break;
				case "premium":
					if (!IxbeToApp.isWordNetEdition(context)) {
						found = true;
					}
					break;
				case "audio":
					if (IxbeToApp.isTttAvailable(context) && !IxbeToApp.isLimitedEdition(context)) {
						found = true;
					}
					break;
				case "trial":
					SearchManager searchManager = SearchManager.getInstance(context);
					found = searchManager.isEnabled();
					break;
			}
			if (found) {
				break;
			}
		}
		return card;
	}

	/**
	 * An empty or null code string leaves cardOrder null, which makes nextCard return its input
	 * unchanged.
	 */
	public void loadCardOrder() {
		String editionCodes = AppConfig.getEditionCodes();
		cardOrder = null;
		if (!TextUtils.isEmpty(editionCodes)) {
			cardOrder = editionCodes.split("-");
		}
	}

	public void showCard(final Activity context, final UpsellBannerView view) {
		showCardWithListener(context, view, null);
	}

	public void showCardWithListener(final Activity context, final UpsellBannerView view,
									 final CardSelectionListener listener) {

		if (!IxbeToApp.isUpgradeNeeded(context)) {
			view.hide();
			return;
		}

		view.show();

		boolean promoVersion = Notificator.shouldShowPromo(context);
		view.setProgressVisibility(promoVersion ? View.VISIBLE : View.GONE);

		if (promoVersion) {
			view.applyProgressStyle(context);
			if (listener != null) {
				listener.onCardSelected("promo");
			}
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// getDefaultCard runs even when a card is already stored, because the default argument is
		// evaluated before getString.
		String next = prefs.getString("next-premium-card", getDefaultCard(context));
		if (IxbeToApp.isThesaurusEdition(context)) {
			next = "theusaurus";
		}

		long currentTime = System.currentTimeMillis();
		// With no stored expiry, the deadline is set 10 s ahead. The first display therefore keeps
		// the stored or default card, and rotation begins after that.
		long expirationTime = prefs.getLong("next-premium-card-time", -1);
		if (expirationTime == -1) {
			expirationTime = currentTime + 10000;
		}

		if (currentTime > expirationTime) {
			expirationTime = System.currentTimeMillis() + 10000;
			next = resolveCard(context, next);
		}

		switch (next) {
			case "audio":
				view.applyTrialStyle(context);
				break;
			case "offline":
				view.applyDefaultStyle(context);
				break;
			case "ads":
				view.applyExpiredStyle(context);
				break;
			case "premium":
				view.applyPremiumStyle(context);
				break;
			case "trial":
				view.applyOfferStyle(context);
				break;
			case "theusaurus":
				view.applyErrorStyle(context);
				break;
		}
		if (listener != null) {
			listener.onCardSelected(next);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("next-premium-card", next);
		editor.putLong("next-premium-card-time", expirationTime);
		editor.apply();
	}

	public interface CardSelectionListener {
		void onCardSelected(String cardName);
	}

}
