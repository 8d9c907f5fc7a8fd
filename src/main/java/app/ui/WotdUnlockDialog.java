/*
 * Presents a centered, fixed-width dialog with three controls: close, watch videos and unlock.
 * onCreateView looks up the controls in the view from the base class, routes their clicks to
 * onClick and decides whether the URL section is visible. onClick logs a tracking event for the
 * two action buttons and hands the action to the hosting MainActivity, passing the values stored
 * by newInstance for the watch-videos path. The sizing and gravity overrides supply the window
 * dimensions the base class asks for.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dictionary.config.SearchManager;
import app.device2.DensityUtils;
import app.metrics.PremiumCardTracker;
import app.purchase.BaseDialogFragment2;
import ui.theme.ThemeUtils;

import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;

/**
 * Dialog offering to watch videos or to unlock more words when the word counter ends.
 */
public class WotdUnlockDialog extends BaseDialogFragment2 implements View.OnClickListener {

    /**
     * Argument keys read back in onClick; the defaults there apply when a key is missing.
     */
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_WOTD_TIME = "KEY_WOTD_TIME";
    private ScrollView scrollView;
    private LinearLayout urlLayout, watchVideosButton, unlockButton;
    private ImageView closeButton;

    public static WotdUnlockDialog newInstance(String url, long wotdTime) {
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putLong(KEY_WOTD_TIME, wotdTime);
        WotdUnlockDialog fragment = new WotdUnlockDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The URL row depends on SearchManager's current active book, not on the stored argument; a
     * null or empty book hides it.
     */
    private void updateUrlVisibility() {
        String activeBook = SearchManager.getInstance(requireActivity()).getActiveBook();
        boolean showUrl = !TextUtils.isEmpty(activeBook);
        if (showUrl) {
            urlLayout.setVisibility(View.VISIBLE);
        } else {
            urlLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Closing only dismisses; no event is logged.
        if (v == closeButton) {
            dismiss();
        } else if (v == watchVideosButton) {
            PremiumCardTracker.logEvent(requireActivity(), "click_watch_videos");
            // -1 is passed on when no time was stored.
            long wotdTime = -1;
            String activeBook = null;
            if (getArguments() != null && getArguments().containsKey(KEY_URL)) {
                activeBook = getArguments().getString(KEY_URL);
            }
            if (getArguments() != null && getArguments().containsKey(KEY_WOTD_TIME)) {
                wotdTime = getArguments().getLong(KEY_WOTD_TIME);
            }
            // With any other host, the click only logs the event; this path also leaves the dialog
            // open.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).onWordCount(activeBook, wotdTime);
            }
        } else if (v == unlockButton) {
            // Unlike watching videos, the unlock path always dismisses, after the offer is
            // requested.
            PremiumCardTracker.logEvent(requireActivity(), "click_GP_unlockwordsmsg");
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showPurchaseOffer("Word_Counter_Ends_Dialog");

            }
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // All fields must be assigned before the listeners are attached and before
        // updateUrlVisibility, which reads urlLayout.
        scrollView = view.findViewById(R.id.wotd_unlock_scroll);
        urlLayout = view.findViewById(R.id.wotd_unlock_url_layout);
        watchVideosButton = view.findViewById(R.id.wotd_unlock_watch_videos);
        unlockButton = view.findViewById(R.id.wotd_unlock_buy);
        closeButton = view.findViewById(R.id.wotd_unlock_close);
        // Draws the rounded background from the theme's dialog background color attribute, with 8
        // passed as the corner size.
        scrollView.setBackground(ThemeUtils.createRoundedGradientDrawable(getActivity(), R.attr.dialogBackgroundColor, 8));
        watchVideosButton.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        updateUrlVisibility();
        return view;
    }

    /**
     * Reports the same wrap-content value as getWindowHeight, so the height follows the content.
     */
    @Override
    protected int getDefaultHeight() {
        return getWindowHeight();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wotd_unlock_dialog;
    }

    @Override
    protected int getDefaultWidth() {
        // Converts 280 dp to pixels for the current density; getWindowWidth reuses this value.
        return (int) DensityUtils.dpToPx(280.0f);
    }

    @Override
    protected int getWindowWidth() {
        return getDefaultWidth();
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getWindowHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
