/*
 * Drives one banner view tree found inside a given root. The constructor looks up the container
 * and, inside it, the background, icon, progress label, title, subtitle and button. Each
 * apply*Style method then restyles the background, icon, title, subtitle and button for one state:
 * default, trial, premium, progress, expired, error or offer. Callers pick a style, route clicks
 * through setOnClickListener and isActionTarget, and toggle the banner with show and hide. All
 * style methods write the same views, so the last one called decides what is shown.
 */
package app.metrics;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ui.theme.ThemeUtils;
import app.device2.DensityUtils;
import app.dictionary.config.SearchManager;
import helpers.NotificationHelper;

import com.fenlerel.ixbeto.viewer.R;

public class UpsellBannerView {
    /**
     * Fixed banner height: 50dp converted to pixels once, when the class loads. The int cast drops
     * any fraction of a pixel.
     */
    public static final int bannerHeight = (int) DensityUtils.dpToPx(50f);

    private View container;
    private RelativeLayout background;
    private ImageView icon;
    private TextView progressText;
    private TextView title;
    private TextView subtitle;
    private Button actionButton;

    public UpsellBannerView(Context context, View root) {
        this(context, root, false);
    }

    /**
     * With overlap false, the container's margins are cleared to zero so it sits flush in its
     * parent. With overlap true, the margins from the layout are kept. Child views are looked up
     * inside the container, not in the whole root.
     */
    public UpsellBannerView(Context context, View root, boolean overlap) {
        container = root.findViewById(R.id.Q);
        background = container.findViewById(R.id.M2);
        icon = container.findViewById(R.id.a1);
        progressText = container.findViewById(R.id.T0);
        title = container.findViewById(R.id.S4);
        subtitle = container.findViewById(R.id.p4);
        actionButton = container.findViewById(R.id.C);

        if (container != null) {
            if (!overlap) {
                // The cast requires the container's parent to be a LinearLayout; layout params
                // from any other parent make it throw ClassCastException.
                LinearLayout.LayoutParams margin = (LinearLayout.LayoutParams) container.getLayoutParams();
                margin.setMargins(0, 0, 0, 0);
                container.setLayoutParams(margin);
            }
        }
    }

    public void hide() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * True only for the two views that setOnClickListener registers, so one shared listener can
     * tell banner clicks apart from clicks on other views.
     */
    public boolean isActionTarget(View view) {
        return view == container || view == actionButton;
    }

    /**
     * Sets an exact pixel height, for example bannerHeight. It requires the container to exist,
     * because the container is used here without a null check.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams bannerLayoutParams = container.getLayoutParams();
        bannerLayoutParams.height = height;
        container.setLayoutParams(bannerLayoutParams);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        if (container != null) {
            container.setOnClickListener(listener);
        }

        if (actionButton != null) {
            actionButton.setOnClickListener(listener);
        }
    }

    /**
     * Takes a View visibility constant. No style method changes this visibility; only
     * applyProgressStyle sets the label's text.
     */
    public void setProgressVisibility(int visibility) {
        progressText.setVisibility(visibility);
    }

    public void applyDefaultStyle(Activity parent) {
        background.setBackground(ThemeUtils.getDrawableFromAttr(parent, R.attr.r));
        icon.setImageDrawable(ThemeUtils.getDefaultIcon(parent));

        title.setText(parent.getString(R.string.A));
        subtitle.setText(parent.getString(R.string.z));
        actionButton.setBackground(ThemeUtils.getDefaultButtonBackground(parent));
        actionButton.setTextColor(ThemeUtils.getDefaultButtonTextColor(parent));
    }

    public void applyTrialStyle(Activity parent) {
        background.setBackground(ThemeUtils.getDrawableFromAttr(parent, R.attr.u));
        icon.setImageDrawable(ThemeUtils.getTrialIcon(parent));

        title.setText(parent.getString(R.string.I));
        subtitle.setText(parent.getString(R.string.H));
        actionButton.setBackground(ThemeUtils.getTrialButtonBackground(parent));
        actionButton.setTextColor(ThemeUtils.getTrialButtonTextColor(parent));
    }

    public void applyPremiumStyle(Activity parent) {
        background.setBackground(ThemeUtils.getDrawableFromAttr(parent, R.attr.x));
        icon.setImageDrawable(ThemeUtils.getPremiumIcon(parent));

        // Full-version users get one title string and everyone else another; applyProgressStyle
        // repeats the same choice.
        if (SearchManager.getInstance(parent).isFullVersion()) {
            title.setText(parent.getString(R.string.F));
        } else {
            title.setText(parent.getString(R.string.B0));
        }

        subtitle.setText(parent.getString(R.string.E));
        actionButton.setBackground(ThemeUtils.getPremiumButtonBackground(parent));
        actionButton.setTextColor(ThemeUtils.getPremiumButtonTextColor(parent));
    }

    /**
     * Uses the premium background, icon, title rule and button colors, but builds the subtitle and
     * progress label from the current notification text.
     */
    public void applyProgressStyle(Activity parent) {
        background.setBackground(ThemeUtils.getDrawableFromAttr(parent, R.attr.x));
        icon.setImageDrawable(ThemeUtils.getPremiumIcon(parent));

        if (SearchManager.getInstance(parent).isFullVersion()) {
            title.setText(parent.getString(R.string.F));
        } else {
            title.setText(parent.getString(R.string.B0));
        }

        // The same notification text feeds the subtitle, followed by a fixed string, and the
        // progress label, followed by a percent sign. For a text of 40, the label reads 40%.
        String notificationText = NotificationHelper.getNotificationText(parent);
        String subtitleText = notificationText + parent.getString(R.string.D);

        subtitle.setText(subtitleText);

        progressText.setText(notificationText + "%");

        actionButton.setBackground(ThemeUtils.getPremiumButtonBackground(parent));
        actionButton.setTextColor(ThemeUtils.getPremiumButtonTextColor(parent));
    }

    public void applyExpiredStyle(Activity parent) {
        background.setBackground(ThemeUtils.getDrawableFromAttr(parent, R.attr.A));
        icon.setImageDrawable(ThemeUtils.getExpiredIcon(parent));

        title.setText(parent.getString(R.string.K));
        subtitle.setText(parent.getString(R.string.J));
        actionButton.setBackground(ThemeUtils.getExpiredButtonBackground(parent));
        actionButton.setTextColor(ThemeUtils.getExpiredButtonTextColor(parent));
    }

    /**
     * Shares the trial style's background attribute and button colors; only the icon and texts
     * differ.
     */
    public void applyErrorStyle(Activity parent) {
        background.setBackground(ThemeUtils.getDrawableFromAttr(parent, R.attr.u));
        icon.setImageDrawable(ThemeUtils.getErrorIcon(parent));

        title.setText(parent.getString(R.string.C));
        subtitle.setText(parent.getString(R.string.B));
        actionButton.setBackground(ThemeUtils.getTrialButtonBackground(parent));
        actionButton.setTextColor(ThemeUtils.getTrialButtonTextColor(parent));
    }

    public void applyOfferStyle(Activity parent) {
        background.setBackground(ThemeUtils.getDrawableFromAttr(parent, R.attr.D));
        icon.setImageDrawable(ThemeUtils.getOfferIcon(parent));

        title.setText(parent.getString(R.string.M));
        String subtitleText = String.format(parent.getString(R.string.L));
        subtitle.setText(subtitleText);
        actionButton.setBackground(ThemeUtils.getOfferButtonBackground(parent));
        actionButton.setTextColor(ThemeUtils.getOfferButtonTextColor(parent));
    }

    /**
     * Like hide, this does nothing when no container was found in the root.
     */
    public void show() {
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }
}
