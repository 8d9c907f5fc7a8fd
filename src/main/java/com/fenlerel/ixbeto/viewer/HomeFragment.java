/*
 * Builds a home screen of cards: a word-of-the-day card with day stepping, definition and audio, a
 * recent-searches card, and promotional cards for lookup, translator, Hindi, no-ads, rating and
 * invites. onCreateView inflates each card into its slot and wires every tap to the single
 * onClick, which tells views apart by comparing them to stored fields. onViewCreated loads the
 * word of the day at once, or waits for onDictionaryLoaded while the dictionary loads, and
 * onResume refreshes the toolbar, recent words and upsell card. currentDateMillis holds the day
 * shown, and previousDateMillis holds the day before the last step so onWordOfTheDayLoaded can
 * fall back to it. Article and audio lookups are queued on the shared SearchManager through two
 * inner ContextListener subclasses, and refreshCards recomputes which promotional cards show.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import app.selection.AudioPlayer;
import app.selection.LoadCallback;
import app.selection.LoadingIndicator;
import app.billing.OfferManager;
import app.codec.ArticleLayout;
import config.AppConfig;
import app.device2.Connectivity;
import app.device2.DensityUtils;
import app.device2.DeviceInfo;
import app.dictionary.config.ContextListener;
import app.dictionary.config.SearchManager;
import helpers.BoolFlags;
import helpers.ProgressHelper;
import app.metrics.PremiumCardSelector;
import app.metrics.PremiumCardTracker;
import app.metrics.UpsellBannerView;
import app.promo.PromoManager;
import app.purchase.ShareUtils;
import ui.theme.ThemeUtils;
import app.ui.ErrorDialogs;
import app.ui.RatePrompt;
import app.dict.ParsedUri;
import wotd.DateCallback;
import wotd.DatePickerLauncher;
import wotd.DatePickerState;
import wotd.DateValue;
import wotd.WotdPreferences;

import com.fenlerel.ixbeto.viewer.text.SpanUtils;
import com.fenlerel.ixbeto.viewer.views.SearchView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Acts as the banner listener, the click handler for every card view and the search callback, so
 * one instance receives all events of the home screen.
 */
public class HomeFragment extends BaseAdFragment implements OxfordBanner.OxfordBannerListener, View.OnClickListener, SearchManager.SearchCallback {
	/**
	 * Implemented by the hosting activity when it can remove ads; onCreate picks it up by an
	 * instanceof check, and both the no-ads card and the no-ads menu item call it.
	 */
	public interface NoAdsListener {
		void hideAds();
	}

	private UpsellBannerView adViewHelper;
	private OxfordBanner dictionaryMenu;
	private CardView mainCard, recentCard, lookupCard, translatorCard, inviteCard, rateCard, hindiCard, noAdsCard;
	/**
	 * Filled in onCreateView with the number from AppConfig.getNoAdsCount, formatted through the
	 * no_ads_count_format string.
	 */
	private TextView countLabel; // shown only in no ad card
	private ProgressBar recentProgress;
	private ImageView wotdImage, infoButton, audioButton, previousButton, nextButton, recentIcon;
	private TextView recentText1, recentText2, wordText, definitionText, dateText, wotdWordView;
	private ProgressBar wotdProgress;

	private LinearLayout recentWordsLayout;

	/**
	 * Day shown by the word-of-the-day card, set to now on a fresh start and restored from the
	 * saved state otherwise; shiftDay moves it by whole days.
	 */
	private long currentDateMillis;
	/**
	 * Day shown before the last previous or next tap, with 0 meaning none; onWordOfTheDayLoaded
	 * reverts to it when the new day's article was already visited.
	 */
	private long previousDateMillis;
	/**
	 * Address of the article loaded for the current day; playAudio resolves relative audio links
	 * against it, and loadWordOfTheDay clears it until the new article is found.
	 */
	private String wotdUrl;
	/**
	 * Audio link found in the current article by findAudioUrl; the audio button is shown only when
	 * it is non-empty.
	 */
	private String soundUrl;
	private String adUnitId;
	/**
	 * Makes sure a card selection is logged only once per resume; onResume sets it back to false
	 * before calling loadAd.
	 */
	private boolean adShown;
	private PremiumCardSelector adLoader;
	private NoAdsListener noAdsListener;
	/**
	 * The pending audio request, kept so playAudio can cancel it before queuing a new one.
	 */
	private ContextListener audioRequest;

	private boolean isHindiCardVisible() {
		// Reads the flag that the card's close button writes, so a card closed once stays hidden
		// across launches.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean hindiClosed = prefs.getBoolean("hindi_closed", false);
		// All four conditions must hold: the promo is allowed for this install, the user has not
		// closed it, the config enables it, and the app is not itself the Hindi edition.
		return IxbeToApp.isHindiPromoAllowed(getActivity()) && !hindiClosed && AppConfig.isHindiPromoEnabled() && !IxbeToApp.isHindiEdition(getActivity());
	}

	private boolean isRateCardVisible() {
		// The package to rate comes from config, so the rate prompt can point at a package other
		// than this one.
		String pkg = AppConfig.getRatePackageName(getActivity());

		return AppConfig.isRateCardEnabled(getActivity()) && RatePrompt.shouldShow(getActivity(), DeviceInfo.getAppVersionCode(getActivity()), pkg, IxbeToApp.isPremium(getActivity()));
	}

	private boolean isTranslatorCardVisible() {
		// Shown only when the config enables the promo and this edition is either a translator
		// source or a translator target edition.
		return AppConfig.isTranslatorPromoEnabled() && (IxbeToApp.isTranslatorSourceEdition(getActivity()) || IxbeToApp.isTranslatorTargetEdition(getActivity()));
	}

	private CardView inflateHindiCard(final View root, LayoutInflater inflater) {
		// Each inflate method starts from a card already in the layout; when the layout has a slot
		// container instead, a fresh card is inflated into that slot and returned. The Hindi and
		// translator cards share card_slot_1.
		CardView cardView = root.findViewById(R.id.hindi_card);
		FrameLayout container = root.findViewById(R.id.card_slot_1);
		if (container != null) {
			cardView = (CardView) inflater.inflate(R.layout.card_hindi, container, false);
			container.addView(cardView);
		}

		// The card is only ever made visible here, never hidden; refreshCards later applies the
		// full show or hide decision.
		if (isHindiCardVisible()) {
			cardView.setVisibility(View.VISIBLE);
		}

		ImageView closeButton = root.findViewById(R.id.hindi_close);
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// Persisting the flag makes isHindiCardVisible return false from now on, and
					// refreshCards then reflows the remaining cards into the freed slot on
					// tablets.
					preferences.edit().putBoolean("hindi_closed", true).apply();

					CardView cardView = root.findViewById(R.id.hindi_card);
					cardView.setVisibility(View.GONE);
					refreshCards();
				}
			});
		}

		RelativeLayout foreground = root.findViewById(R.id.hindi_content);
		// The themed background is set on the inner content layout, not the card itself, so the
		// card keeps its own frame.
		foreground.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));

		return cardView;
	}

	private CardView inflateInviteCard(View root, LayoutInflater inflater) {
		CardView cardView = root.findViewById(R.id.invite_card);
		FrameLayout container = root.findViewById(R.id.card_slot_5);
		if (container != null) {
			cardView = (CardView) inflater.inflate(R.layout.card_invite, container, false);
			container.addView(cardView);
		}

		LinearLayout foreground = root.findViewById(R.id.invite_content);
		foreground.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));

		return cardView;
	}

	private CardView inflateLookupCard(View root, LayoutInflater inflater) {
		CardView cardView = root.findViewById(R.id.lookup_card);
		FrameLayout container = root.findViewById(R.id.card_slot_2);
		if (container != null) {
			cardView = (CardView) inflater.inflate(R.layout.card_lookup, container, false);
			container.addView(cardView);
		}

		LinearLayout foreground = root.findViewById(R.id.lookup_content);
		foreground.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));

		return cardView;
	}

	private CardView inflateNoAdsCard(View root, LayoutInflater inflater) {
		CardView cardView = root.findViewById(R.id.no_ads_card);
		FrameLayout container = root.findViewById(R.id.card_slot_3);
		if (container != null) {
			cardView = (CardView) inflater.inflate(R.layout.card_no_ads, container, false);
			container.addView(cardView);
		}

		LinearLayout foreground = root.findViewById(R.id.no_ads_content);
		foreground.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));

		return cardView;
	}

	private CardView inflateRateCard(View root, LayoutInflater inflater) {
		CardView cardView = root.findViewById(R.id.rate_card);
		FrameLayout container = root.findViewById(R.id.card_slot_4);
		if (container != null) {
			cardView = (CardView) inflater.inflate(R.layout.card_rate, container, false);
			container.addView(cardView);
		}

		LinearLayout foreground = root.findViewById(R.id.rate_content);
		foreground.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));

		return cardView;
	}

	private CardView inflateRecentCard(View root, LayoutInflater inflater) {
		CardView cardView = root.findViewById(R.id.recent_card);
		FrameLayout container = root.findViewById(R.id.recent_slot);
		if (container != null) {
			cardView = (CardView) inflater.inflate(R.layout.card_recent, container, false);
			container.addView(cardView);
		}

		return cardView;
	}

	private CardView inflateTranslatorCard(View root, LayoutInflater inflater) {
		CardView cardView = root.findViewById(R.id.translator_card);
		FrameLayout container = root.findViewById(R.id.card_slot_1);
		if (container != null) {
			cardView = (CardView) inflater.inflate(R.layout.card_translator, container, false);
			container.addView(cardView);
		}

		if (isTranslatorCardVisible()) {
			cardView.setVisibility(View.VISIBLE);
		}

		return cardView;
	}

	private CardView inflateMainCard(View root, LayoutInflater inflater) {
		CardView cardView = root.findViewById(R.id.wotd_card);
		FrameLayout container = root.findViewById(R.id.wotd_slot);
		if (container != null) {
			cardView = (CardView) inflater.inflate(R.layout.card_wotd, container, false);
			container.addView(cardView);
		}

		return cardView;
	}

	private void openMarketPage(String packageName) {
		// The encoded referrer_source string replaces the value read from IxbeToApp; if encoding
		// throws, the value from IxbeToApp stays in use.
		String source = IxbeToApp.getReferrerSource(getActivity());

		try {
			source = URLEncoder.encode(getString(R.string.referrer_source), "utf-8");
		} catch (Exception e) {
		}

		// The campaign parameters are already percent-encoded, because the whole referrer is
		// carried inside the referrer query parameter.
		Uri uri = Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3D" + source
				+ "%26utm_medium%3DDictInstallApps%26utm_campaign%3DHomeScreenCard");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);

		// startActivity throws when no app handles the market URI, so the exception is caught and
		// only logged.
		try {
			startActivity(goToMarket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the recent-words row with at most 10 history entries and stops early once the joined
	 * text passes 35 characters.
	 */
	private void loadRecentWords() {
	    recentProgress.setVisibility(View.VISIBLE);
		int fontSize1 = 22;
		SearchHistory history = SearchHistory.load(getActivity());
		int historySize = history.size();
		int maxCount = 10;
		// Despite the name, this is the number of entries to show: history size capped at 10.
		int minCount = Math.min(historySize, maxCount);
		recentWordsLayout.removeAllViews();

		if (historySize > 0) {
			String fullLine = "";
			boolean done = false;

			for (int i = 0; !done && i < minCount; i++) {
				String label = history.get(i).getWord();
				TextView wordText = new TextView(getActivity());
				wordText.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
				wordText.setTextSize(fontSize1);
				wordText.setTextColor(ThemeUtils.getTextColor(getActivity()));
				wordText.setTypeface(null, Typeface.BOLD);
				wordText.setMaxLines(1);

				String word = label;
				// Every entry except the last one shown gets a trailing comma and space, so the
				// separate TextViews read as one list.
				if (i < minCount - 1) {
					word += ", ";
				}

				fullLine += word;
				SpanUtils.setText(wordText, word, SpanUtils.TextSize.Smaller);
				// The tag holds the history position, so the click handler opens the word at that
				// position in the recent list.
				wordText.setTag(i);
				wordText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						((MainActivity) getActivity()).showRecentWords(null, index);
					}
				});

				recentWordsLayout.addView(wordText);
				// Once the joined text passes 35 characters, the current word is cut so the line
				// ends at 35 characters including the ellipsis. For example, 30 characters before
				// plus "elephant, " makes 40, count is 40-35+3 = 8, index is 10-8 = 2, and the
				// word becomes "el...". When index is negative, the word stays whole, and the loop
				// stops either way.
				if (fullLine.length() > 35) {
					int count = fullLine.length() - 35 + 3;
					int index = word.length() - count;
					if (index >= 0) {
						SpanUtils.setText(wordText, word.substring(0, index) + "...", SpanUtils.TextSize.Smaller);
					}

					done = true;
				}
			}
		} else {
			// An empty history shows a single placeholder line instead of words.
			TextView wordText = new TextView(getActivity());
			wordText.setText("No recent words.");
			wordText.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
			recentWordsLayout.addView(wordText);
		}
        // Everything above runs synchronously, so the spinner is visible only while this method
        // runs.
        recentProgress.setVisibility(View.GONE);
	}

	/**
	 * Returns the slot after free in the order wotd, lookup, trans, noads, rate. Any other slot,
	 * including the last one, is returned unchanged, so cards past the fifth stack into the last
	 * slot. refreshCards passes card_slot_1 to card_slot_5 in these positions.
	 */
	private FrameLayout nextFreeLayout(FrameLayout free, FrameLayout wotd, FrameLayout lookup, FrameLayout trans, FrameLayout noads, FrameLayout rate) {
		FrameLayout result = free;
		if (free == wotd) {
			result = lookup;
		} else if (free == lookup) {
			result = trans;
		} else if (free == trans) {
			result = noads;
		} else if (free == noads) {
			result = rate;
		}
		return result;
	}

	private void refreshCards() {
		// On tablets the cards are taken out of all five slots and put back one per slot in a
		// fixed order, so hidden cards leave no gaps. Emptying the slots first detaches each card
		// from its parent, which addView requires.
		if (DensityUtils.isTablet(requireActivity())) {
			View view = getView();
			if (view != null) {
				FrameLayout wotdLayout = view.findViewById(R.id.card_slot_1);
				FrameLayout lookupLayout = view.findViewById(R.id.card_slot_2);
				FrameLayout noadsLayout = view.findViewById(R.id.card_slot_3);
				FrameLayout rateLayout = view.findViewById(R.id.card_slot_4);
				FrameLayout inviteLayout = view.findViewById(R.id.card_slot_5);
				if (wotdLayout != null) {
					wotdLayout.removeAllViews();
				}
				if (lookupLayout != null) {
					lookupLayout.removeAllViews();
				}
				if (noadsLayout != null) {
					noadsLayout.removeAllViews();
				}
				if (rateLayout != null) {
					rateLayout.removeAllViews();
				}
				if (inviteLayout != null) {
					inviteLayout.removeAllViews();
				}
				// Example: translator shown, Hindi hidden, lookup enabled and offer shown puts the
				// translator in slot 1, lookup in slot 2 and no-ads in slot 3.
				FrameLayout currentLayout = wotdLayout;
				if (isTranslatorCardVisible()) {
					if (translatorCard != null) {
						currentLayout.addView(translatorCard);
						currentLayout = nextFreeLayout(currentLayout, wotdLayout, lookupLayout, noadsLayout, rateLayout, inviteLayout);
					}
				}

				if (isHindiCardVisible()) {
					if (hindiCard != null) {
						currentLayout.addView(hindiCard);
						currentLayout = nextFreeLayout(currentLayout, wotdLayout, lookupLayout, noadsLayout, rateLayout, inviteLayout);
					}
				}
				if (BoolFlags.isLookupCardEnabled(getActivity())) {
					if (lookupCard != null) {
						currentLayout.addView(lookupCard);
						currentLayout = nextFreeLayout(currentLayout, wotdLayout, lookupLayout, noadsLayout, rateLayout, inviteLayout);
					}
				}
				if (OfferManager.shouldShowOffer(getActivity())) {
					if (noAdsCard != null) {
						currentLayout.addView(noAdsCard);
						currentLayout = nextFreeLayout(currentLayout, wotdLayout, lookupLayout, noadsLayout, rateLayout, inviteLayout);
					}
				}
				if (isRateCardVisible()) {
					if (rateCard != null) {
						currentLayout.addView(rateCard);
						currentLayout = nextFreeLayout(currentLayout, wotdLayout, lookupLayout, noadsLayout, rateLayout, inviteLayout);
					}
				}
				// The invite card is last, so the slot is not advanced after it.
				if (AppConfig.getInviteLink() != null) {
					if (inviteCard != null) {
						currentLayout.addView(inviteCard);
					}
				}
			}
		}
		// Runs on all devices: after any tablet reflow, each promotional card's visibility is set
		// from the same conditions used for placement.
		if (noAdsCard != null) {
			noAdsCard.setVisibility(OfferManager.shouldShowOffer(getActivity()) ? View.VISIBLE : View.GONE);
		}

		if (translatorCard != null) {
			translatorCard.setVisibility(isTranslatorCardVisible() ? View.VISIBLE : View.GONE);
		}

		if (hindiCard != null) {
			hindiCard.setVisibility(isHindiCardVisible() ? View.VISIBLE : View.GONE);
		}

		if (rateCard != null) {
			rateCard.setVisibility(isRateCardVisible() ? View.VISIBLE : View.GONE);
		}

		if (inviteCard != null) {
			inviteCard.setVisibility(AppConfig.getInviteLink() == null ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Routes taps on the word-of-the-day views, recent views and cards to onClick. adViewHelper is
	 * used without a null check, so it must be built before this call, as onCreateView does.
	 */
	private void attachClickListeners() {
		if (wotdImage != null) {
			wotdImage.setOnClickListener(this);
		}
		if (infoButton != null) {
			infoButton.setOnClickListener(this);
		}
		if (audioButton != null) {
			audioButton.setOnClickListener(this);
		}
		if (wotdWordView != null) {
			wotdWordView.setOnClickListener(this);
		}
		if (wordText != null) {
			wordText.setOnClickListener(this);
		}
		if (definitionText != null) {
			definitionText.setOnClickListener(this);
		}
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		if (recentIcon != null) {
			recentIcon.setOnClickListener(this);
		}
		if (recentText1 != null) {
			recentText1.setOnClickListener(this);
		}
		if (recentText2 != null) {
			recentText2.setOnClickListener(this);
		}
		if (lookupCard != null) {
			lookupCard.setOnClickListener(this);
		}
		if (translatorCard != null) {
			translatorCard.setOnClickListener(this);
		}
		if (hindiCard != null) {
			hindiCard.setOnClickListener(this);
		}
		adViewHelper.setOnClickListener(this);
		if (inviteCard != null) {
			inviteCard.setOnClickListener(this);
		}
		if (rateCard != null) {
			rateCard.setOnClickListener(this);
		}
	}

	@Override
	public void refreshContent() {
		super.refreshContent();
		refreshCards();
	}

	private void loadAd() {
		// The listener can fire more than once; adShown makes the shown event logged only for the
		// first card selected since the last resume.
		adLoader.showCardWithListener(getActivity(), adViewHelper, new PremiumCardSelector.CardSelectionListener() {
			@Override
			public void onCardSelected(String card) {
				if (!adShown) {
					PremiumCardTracker.logCardShown(getActivity(), card);
					adShown = true;
				}
			}
		});
	}

	/**
	 * Restores the activity chrome for the home screen: ad panel, drawer indicator, language
	 * switch, header, title, search view and content container.
	 */
	protected void configureToolbar() {
		((MainActivity) getActivity()).showAdPanel();
		((MainActivity) getActivity()).setDrawerIndicator(true);
		((MainActivity) getActivity()).updateLanguageSwitch();
		((MainActivity) getActivity()).setHeaderVisible(true);
		getActivity().setTitle(IxbeToApp.getAppTitle(getActivity()));
		SearchView searchView = ((MainActivity) getActivity()).getSearchView();
		((MainActivity) getActivity()).configureSearchView(searchView);
		((MainActivity) getActivity()).getContentContainer().setVisibility(View.VISIBLE);
		((MainActivity) getActivity()).getHeaderView().setVisibility(View.VISIBLE);

		// On phones the right margin is 16dp when a home menu is configured and 64dp when it is
		// not.
		if (!DensityUtils.isTablet(getActivity())) {
			if (AppConfig.hasHomeMenu()) {
				((MainActivity) getActivity()).setLayoutRightMargin((int) DensityUtils.dpToPx(16.0F));
			} else {
				((MainActivity) getActivity()).setLayoutRightMargin((int) DensityUtils.dpToPx(64.0F));
			}
		}
	}

	private void showInfoDialog() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.wotd_info_title).setMessage(R.string.wotd_info_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).show();
	}

	/**
	 * The next button is disabled when the shown day plus one day is later than now. For example,
	 * today gives tomorrow, which is after now, so the button is off; the day before an earlier
	 * time today gives a moment already passed, so it is on.
	 */
	private void updateNextButton(long currentDate) {
		Calendar current = Calendar.getInstance();
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(currentDate);
		d.add(Calendar.DATE, 1);
		if (d.after(current)) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
	}

	/**
	 * A day before yesterday is marked visited first, so the card shows today and the day before,
	 * and going back further goes through the reset branch.
	 */
	private void onWordOfTheDayLoaded(String url) {
		if (getActivity() != null) {
			// The shown time is turned into a day number so it can be compared with the current
			// day number.
			long day = DeviceInfo.toEpochDay(currentDateMillis);
			if (DeviceInfo.getCurrentDay() - day > 1) {
				ProgressHelper.markVisited(getActivity(), url);
			}
			// If the article is not yet visited, it becomes the current article and its details
			// are fetched. Otherwise the article is opened in the activity and the card goes back
			// to the earlier day.
			boolean reset = ProgressHelper.isVisited(getActivity(), url);
			if (!reset) {
				// Remembers this day as the fallback for the next step.
				previousDateMillis = currentDateMillis;
				wotdUrl = url;
				SearchManager.getInstance(getActivity()).enqueue(new ArticleLookupCallback(url));
			} else if (previousDateMillis != 0) {
				((MainActivity) getActivity()).openArticle(url);
				currentDateMillis = previousDateMillis;
				// Clearing the fallback before reloading means a second visited article finds
				// previousDateMillis at 0 and does nothing, so the reload cannot repeat without
				// end. With no fallback, a visited article leaves the card as it is.
				previousDateMillis = 0;
				loadWordOfTheDay(currentDateMillis);
			}
		}
	}

	private void loadWordOfTheDay(long currentDate) {
		// Cleared so audio links are not resolved against the article of the day that was shown
		// before.
		wotdUrl = null;
		updateDateText(currentDate);
		updateNextButton(currentDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentDate);
		// The launcher reports either a URL, which leads to an article lookup, or a ready word and
		// definition; both setters are posted to the main thread before they touch views.
		DatePickerLauncher.load(new DateCallback() {
			@Override
			public void onUrl(final String url) {
				int wordIndex = SearchManager.parseWordIndex(url);
				// A valid word index lets the headword appear before the article lookup finishes;
				// onInfo later fills the word only if it is still empty.
				if (wordIndex != -1) {
					final String wotdIndex = SearchManager.getInstance(getActivity()).getWordAt(wordIndex);

					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (wotdIndex != null) {
								wordText.setText(wotdIndex);
							}
						}
					});
				}
				onWordOfTheDayLoaded(url);
			}

			@Override
			public void onValue(final DateValue value) {
				// Skips the update once the fragment is detached, because getActivity would then
				// be null.
				if (!isAdded()) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wordText.setText(value.word);
						definitionText.setText(value.definition);
					}
				});
			}
		}, getActivity(), calendar);
	}

	/**
	 * Moves the shown day by offset days and reloads the card; the previous and next taps pass -1
	 * and +1.
	 */
	private void shiftDay(int offset) {
		Calendar current = Calendar.getInstance();
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(currentDateMillis);
		d.add(Calendar.DATE, 1);
		// The button state is computed from the day before the shift; loadWordOfTheDay then sets
		// it again for the new day.
		if (d.after(current)) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}

		// The attempt counter in the shared picker state is reset so the new date starts with a
		// count of zero.
		DatePickerState.attempt = 0;
		// One day is 86,400,000 ms, so offset -1 moves the time back exactly that many
		// milliseconds.
		currentDateMillis += (long) (offset * 86400000);
		loadWordOfTheDay(currentDateMillis);
	}

	private void openWordOfTheDay() {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showWordOfDayDialog(currentDateMillis);
		}
	}

	private void updateDateText(long currentDate) {
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(currentDate);

		// Uses the default date style and locale of the device.
		String label = SimpleDateFormat.getDateInstance().format(d.getTime());
		dateText.setText(label);
		// Clearing the word and definition hides the previous day's text until the new values
		// arrive, and lets onInfo know the word is still empty.
		wordText.setText("");
		definitionText.setText("");
	}

	@Override
	public void onDictionaryLoaded() {
		// Registered through setUpdateListener in onViewCreated when the dictionary was not yet
		// loaded; the card order is loaded before the ad so loadAd selects from it.
		if (!isAdded()) return;

		adLoader.loadCardOrder();
		loadWordOfTheDay(currentDateMillis);
		loadAd();
	}

	@Override
	public void onPurchaseStateChanged() {
		super.onPurchaseStateChanged();
		// After a purchase change the upsell card is reloaded and the menu rebuilt, so
		// onPrepareOptionsMenu can drop the no-ads item.
		if (!isAdded()) return;

		loadAd();
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onMoreDictionaries() {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).openWithChooser();
		}
	}

	/**
	 * Receives the article found for the word-of-the-day URL and fills the card's word, definition
	 * and audio button from it.
	 */
	private class ArticleLookupCallback extends ContextListener {
		public ArticleLookupCallback(String url) {
			super(url);
		}

		/**
		 * Walks the chain of ArticleLayout nodes through getNext and returns the first link of a
		 * type 7 node whose language matches and whose query has a bare token equal to "data",
		 * ignoring case. For example "a?x&data" matches, but "a?data=1" does not. A matching link
		 * without "?" ends the walk with null at once.
		 */
		private String findAudioUrl(ArticleLayout article) {
			while (article != null) {
				if (article.getType() == 7) {
					boolean match = matchesLanguage(article);

					String url = article.getAttribute(1);
					if (url != null && match) {
						int pos = url.indexOf("?");
						if (pos < 0) {
							return null;
						}
						String query = url.substring(pos + 1);
						StringTokenizer st = new StringTokenizer(query, "&");
						while (st.hasMoreTokens()) {
							String field = st.nextToken();
							if ("data".equalsIgnoreCase(field)) {
								return url;
							}
						}
					}
				}
				article = article.getNext();
			}

			return null;
		}

		private boolean matchesLanguage(ArticleLayout article) {
			// A link with no language matches any dictionary; otherwise its language must equal,
			// ignoring case, the code of the dictionary whose key is current.
			String playLinkLang = article.getAttributeText(3);
			String dictKey = SearchManager.getInstance(getContext()).getCurrentDictionaryKey();
			String targetLanguage = "";
			DictionaryInfo[] items = SearchManager.getInstance(getContext()).getDictionaries();
			for (DictionaryInfo item : items) {
				// If no dictionary has the current key, the target stays empty, so any link that
				// names a language fails the comparison.
				if (item.getKey().equals(dictKey)) {
					targetLanguage = item.code;
					break;
				}
			}
			boolean match = true;
			if (!TextUtils.isEmpty(playLinkLang)) {
				match = playLinkLang.equalsIgnoreCase(targetLanguage);
			}

			return match;
		}

		@Override
		public void onInfo(String s, ArticleLayout parentArticle, String articleIndex) {
			// Only fills the word when nothing set it earlier, and cuts words longer than 20
			// characters to their first 18 plus "...".
			if (TextUtils.isEmpty(wordText.getText())) {
				String word = s;
				if (word.length() > 20) {
					word = word.substring(0, 18) + "...";
				}
				wordText.setText(word);
			}

			ArticleLayout article = parentArticle.getBody();

			// The definition is filled only when there is an article body and the user has not
			// chosen to hide definitions.
			if (!(article == null || WotdPreferences.getInstance(getActivity()).isDefinitionHidden())) {
				ArticleLayout content = article.getContent();
				// Empty img tags are removed before the HTML is parsed, so no image placeholders
				// appear in the text.
				String txt = content != null ? content.toString().replace("<img></img>", "") : "";
				Spanned foo = Html.fromHtml(txt);
				// A body that starts with a table of contents is not used, so the definition keeps
				// whatever it had.
				if (!foo.toString().startsWith("Table of contents:")) {
					definitionText.setText(Html.fromHtml(txt));
				}
			}
			// With audio, the info button is freed from the right edge so it sits beside the audio
			// button with a 4dp margin; without audio it moves back to the right edge with no
			// margin.
			soundUrl = findAudioUrl(parentArticle);
			if (!TextUtils.isEmpty(soundUrl)) {
				audioButton.setVisibility(View.VISIBLE);
				((RelativeLayout.LayoutParams) infoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				((RelativeLayout.LayoutParams) infoButton.getLayoutParams()).rightMargin = (int) DensityUtils.dpToPx(4.0F);
			} else {
				audioButton.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams) infoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				((RelativeLayout.LayoutParams) infoButton.getLayoutParams()).rightMargin = (int) DensityUtils.dpToPx(0.0F);
			}
		}

		@Override
		public void onException(Throwable e) {
			super.onException(e);
		}

		@Override
		protected Context getListenerContext() {
			return getActivity();
		}

		@Override
		public void onError(String s) {
		}

		@Override
		public void onName(String s) {
		}
	}

	/**
	 * Plays the audio stream fetched for one URL and reports progress through the given
	 * LoadCallback.
	 */
	private class AudioLookupCallback extends ContextListener {
		private LoadCallback listener;

		AudioLookupCallback(String url, LoadCallback listener) {
			super(url);
			this.listener = listener;
		}

		@Override
		protected Context getListenerContext() {
			return getActivity();
		}

		@Override
		public void onResponse(String url, int sourceId, InputStream inputStream) {
			// When the player cannot handle the stream, an audio error dialog is shown instead.
			boolean playable = AudioPlayer.playAudio(getContext(), sourceId, inputStream, listener);
			if (!playable) {
				String errorTitle = getContext().getString(R.string.audio_error);
				ErrorDialogs.showErrorDialog(getActivity(), errorTitle, null);
			}
		}
	}

	/**
	 * Does nothing for an empty URL. Otherwise the link is resolved against the current article's
	 * address, or against no base before any article has loaded.
	 */
	public void playAudio(String url, LoadCallback callback) {
		if (!TextUtils.isEmpty(url)) {
			ParsedUri baseUri = null;
			if (wotdUrl != null) {
				baseUri = ParsedUri.parse(wotdUrl);
			}
			ParsedUri wordUri = ParsedUri.parseRelative(baseUri, url);

			SearchManager manager = SearchManager.getInstance(getActivity());
			// Locked audio is played only for premium users; everyone else gets the purchase
			// offer.
			boolean limitedMode = manager.isAudioLocked() && !IxbeToApp.isPremium(getActivity());

			if (limitedMode) {
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).showPurchaseOffer("Article_Audio");
				}
			} else {
				// Cancelling the previous request first means only one audio lookup is queued at a
				// time and audioRequest always refers to the newest one.
				manager.cancel(audioRequest);
				audioRequest = new AudioLookupCallback(wordUri.toString(), callback);
				manager.enqueue(audioRequest);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Views are matched by identity against the stored fields; the order of the checks
			// decides which branch wins when a view matches more than one of them.
			if (v == wordText || v == definitionText || v == wotdImage || v == wotdWordView) {
				openWordOfTheDay();
				PremiumCardTracker.logEvent(getActivity(), "Home_Card_WOTD_Open");
			} else if (v == infoButton) {
				showInfoDialog();
			} else if (v == audioButton) {
				// When the device is offline, a dictionary is downloaded and the host is
				// MainActivity, a fallback promo dialog is shown instead of playing audio.
				if (!Connectivity.isConnected(getActivity()) && !MainActivity.isNoDictionaryDownloaded(getActivity()) && getActivity() instanceof MainActivity) {
					PromoManager.PromoType promoType = PromoManager.getFallbackType(getActivity());
					((MainActivity) getActivity()).runDialogAction(promoType, "Article_Audio");
				} else {
					LoadCallback callback = LoadingIndicator.showProgress(getActivity(), v, wotdProgress, SearchManager.getLoadingStyle(getActivity()));
					playAudio(soundUrl, callback);
					PremiumCardTracker.logEvent(getActivity(), "Home_Card_WOTD_Audio");
				}
			} else if (v == previousButton) {
				// The current day is saved before the shift so onWordOfTheDayLoaded can return to
				// it if the new day's article was already visited.
				previousDateMillis = currentDateMillis;
				shiftDay(-1);
				PremiumCardTracker.logEvent(getActivity(), "Home_Card_WOTD_Go_Back");
			} else if (v == nextButton) {
				previousDateMillis = currentDateMillis;
				shiftDay(+1);
				PremiumCardTracker.logEvent(getActivity(), "Home_Card_WOTD_Go_Forward");
			} else if (v == recentIcon || v == recentText1 || v == recentText2) {
				((MainActivity) getActivity()).showRecent(this);
				PremiumCardTracker.logEvent(getActivity(), "Home_Card_Recent_Word");
			} else if (adViewHelper.isActionTarget(v)) {
				PremiumCardTracker.logPremiumCardClick(getActivity());
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).showPurchaseOffer("Home_Card");
				}
			} else if (v == lookupCard) {
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).showSearchDialog();
				}
				PremiumCardTracker.logEvent(getActivity(), "Home_Card_Lookup");
			} else if (v == translatorCard) {
				// Opens the translator app if it is installed, and its store page otherwise; the
				// Hindi card below follows the same pattern.
				String packageName = "com.fenlerel.ixbeto.embedded.wireless.svcon.tlen.full";
				if (DeviceInfo.isPackageInstalled(getActivity(), packageName)) {
					Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
					if (intent != null) {
						startActivity(intent);
					}
				} else {
					openMarketPage(packageName);
				}
				PremiumCardTracker.logEvent(getActivity(), "Home_Card_Translator");
			} else if (v == hindiCard) {
				String packageName = "com.fenlerel.ixbeto.embedded.wireless.oxford.hindi";
				if (DeviceInfo.isPackageInstalled(getActivity(), packageName)) {
					Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
					if (intent != null) {
						startActivity(intent);
					}
				} else {
					openMarketPage(packageName);
				}
				PremiumCardTracker.logEvent(getActivity(), "Home_Card_Hindi");
			} else if (v == noAdsCard) {
				// The tap does nothing when the host activity does not implement NoAdsListener.
				if (noAdsListener != null) {
					noAdsListener.hideAds();
					PremiumCardTracker.logEvent(getActivity(), "Home_Card_No_Ads");
				}
			} else if (v == rateCard) {
				((MainActivity) getActivity()).openRatePage();
				PremiumCardTracker.logEvent(getActivity(), "Home_Card_Rate");
			} else if (v == inviteCard) {
				ShareUtils.shareApp(getActivity());
				PremiumCardTracker.logEvent(getActivity(), "Home_Card_Invite_Friends");
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh start shows the current time; a restored start reads back each saved value only
		// if its key is present, so missing keys keep the field defaults.
		if (savedInstanceState == null) {
			Calendar now = Calendar.getInstance();
			currentDateMillis = now.getTimeInMillis();
			SearchManager manager = SearchManager.getInstance(getActivity());
			adUnitId = manager.getAdUnitId();
		} else {
			if (savedInstanceState.containsKey("date-millis")) {
				currentDateMillis = savedInstanceState.getLong("date-millis");
			}
			if (savedInstanceState.containsKey("ad-unit-id")) {
				adUnitId = savedInstanceState.getString("ad-unit-id");
			}
			if (savedInstanceState.containsKey("sound-url")) {
				soundUrl = savedInstanceState.getString("sound-url");
			}
			if (savedInstanceState.containsKey("wotd-url")) {
				wotdUrl = savedInstanceState.getString("wotd-url");
			}
		}

		adLoader = new PremiumCardSelector();

		// The listener is taken only when the host activity implements it, and stays null
		// otherwise.
		if (getActivity() instanceof NoAdsListener) {
			noAdsListener = (NoAdsListener) getActivity();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first keeps items from other screens off this menu; the home menu is added only
		// when the config enables it.
		menu.clear();
		if (AppConfig.hasHomeMenu()) {
			inflater.inflate(R.menu.home, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_home, container, false);

		// The word-of-the-day views are looked up inside the card that was inflated into its slot,
		// not in the root layout.
		mainCard = inflateMainCard(root, inflater);

		wotdImage = mainCard.findViewById(R.id.wotd_image);
		infoButton = mainCard.findViewById(R.id.wotd_info);
		audioButton = mainCard.findViewById(R.id.wotd_audio);
		wotdProgress = mainCard.findViewById(R.id.wotd_progress);
		wotdWordView = mainCard.findViewById(R.id.wotd_title);
		wordText = mainCard.findViewById(R.id.wotd_word);
		definitionText = mainCard.findViewById(R.id.wotd_definition);
		dateText = mainCard.findViewById(R.id.wotd_date);
		previousButton = mainCard.findViewById(R.id.wotd_previous);
		nextButton = mainCard.findViewById(R.id.wotd_next);
		previousButton.setImageDrawable(ThemeUtils.getPreviousArrow(getActivity()));
		nextButton.setImageDrawable(ThemeUtils.getNextArrow(getActivity()));

		wotdImage.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		infoButton.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		audioButton.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		wotdWordView.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		wordText.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		definitionText.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		dateText.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		previousButton.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		nextButton.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));

		recentCard = inflateRecentCard(root, inflater);

		recentProgress = recentCard.findViewById(R.id.recent_progress);
		recentIcon = recentCard.findViewById(R.id.recent_icon);
		recentText1 = recentCard.findViewById(R.id.recent_title);
		recentText2 = recentCard.findViewById(R.id.recent_more);
		recentWordsLayout = recentCard.findViewById(R.id.recent_words);

		recentIcon.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		recentText1.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		recentText2.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));
		recentWordsLayout.setBackground(ThemeUtils.getDrawableFromAttr(getActivity(), R.attr.cardItemBackground));

		lookupCard = inflateLookupCard(root, inflater);

		translatorCard = inflateTranslatorCard(root, inflater);

		hindiCard = inflateHindiCard(root, inflater);

		// Must be created before attachClickListeners, which uses it without a null check.
		adViewHelper = new UpsellBannerView(getActivity(), root, true);

		inviteCard = inflateInviteCard(root, inflater);

		rateCard = inflateRateCard(root, inflater);

		noAdsCard = inflateNoAdsCard(root, inflater);

		// The count label lives inside the no-ads card, so it is found after that card is
		// inflated.
		countLabel = noAdsCard.findViewById(R.id.no_ads_count);
		int wordNumber = AppConfig.getNoAdsCount();
		String message = String.format(getString(R.string.no_ads_count_format), wordNumber);
		countLabel.setText(message);
		noAdsCard.setOnClickListener(this);
		// The rate card is hidden at once when it should not show, so it does not appear briefly
		// before refreshCards runs.
		if (!isRateCardVisible()) {
			rateCard.setVisibility(View.GONE);
		}

		dictionaryMenu = new OxfordBanner(this, root);
		setHasOptionsMenu(true);
		((MainActivity) getActivity()).clearToolbarMenu();

		// Called last so every view and card field is set before listeners are attached.
		attachClickListeners();

		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The more-dictionaries item is always consumed, even when no listener is present.
		if (item.getItemId() == R.id.menu_more_dicts) {
			if (dictionaryMenu != null && dictionaryMenu.getListener() != null) {
				dictionaryMenu.getListener().onMoreDictionaries();
				PremiumCardTracker.logEvent(getActivity(), "Home_Icon_More_Dicts");
			}
			return true;
		} else if (item.getItemId() == R.id.menu_no_ads) {
			// Without a NoAdsListener, the no-ads item falls through to the base handler.
			if (noAdsListener != null) {
				noAdsListener.hideAds();
				PremiumCardTracker.logEvent(getActivity(), "Home_Icon_No_Ads");
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The no-ads item is removed when no offer should be shown; invalidateOptionsMenu calls
		// elsewhere make this run again.
		if (!OfferManager.shouldShowOffer(getActivity())) {
			menu.removeItem(R.id.menu_no_ads);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		configureToolbar();
		loadRecentWords();
		dictionaryMenu.updateVisibility();
		// The flag is reset so the next card selection is logged again for this resume.
		adShown = false;
		loadAd();
		updateNextButton(currentDateMillis);
		// The lookup card is only ever hidden here; refreshCards adds it back into a tablet slot
		// when the flag is on.
		if(!BoolFlags.isLookupCardEnabled(getActivity())) {
			lookupCard.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match the ones onCreate reads back when the fragment is recreated.
		outState.putLong("date-millis", currentDateMillis);
		outState.putString("ad-unit-id", adUnitId);
		outState.putString("sound-url", soundUrl);
		outState.putString("wotd-url", wotdUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// If the dictionary is already loaded, the card is filled now; otherwise the fragment
		// registers with the activity and waits for onDictionaryLoaded.
		boolean hasData = SearchManager.getInstance(getActivity()).isLoaded();
		if (hasData) {
			loadWordOfTheDay(currentDateMillis);
		} else {
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).setUpdateListener(this);
			}
		}
	}

	@Override
	public void refreshAdBanner() {
		// Returns early when detached or before a view exists, since the card views and
		// getActivity would not be available.
		if (!isAdded()) return;
		if (getView() == null) return;

		super.refreshAdBanner();

		// Rebuilds the options menu so the no-ads item follows the current offer state.
		getActivity().invalidateOptionsMenu();

		boolean showOffer = OfferManager.shouldShowOffer(getActivity());

		if (noAdsCard != null) {
			if (showOffer) {
				noAdsCard.setVisibility(View.VISIBLE);
			} else {
				noAdsCard.setVisibility(View.GONE);
			}
		}

		refreshCards();
	}
}
