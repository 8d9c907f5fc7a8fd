/*
 * Controls a banner inside rootView made of a container, a website button and a button for more
 * dictionaries. The constructor looks up the three views, sets their backgrounds and visibility,
 * then binds the clicks. updateVisibility can be called again later to re-apply the same rules.
 * Successful clicks record an analytics event through PremiumCardTracker.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.metrics.PremiumCardTracker;
import config.AppConfig;
import app.device2.DeviceInfo;
import ui.theme.ThemeUtils;
import app.ui.DictionaryUrls;

public class OxfordBanner {

    public interface OxfordBannerListener {
        void onMoreDictionaries();
    }

    private View bannerContainer;
    private View oxfordButton;
    private View moreButton;
    private OxfordBannerListener listener;
    private View rootView;

    public OxfordBanner(OxfordBannerListener listner, View rootView) {

        this.listener = listner;
        this.rootView = rootView;
        // Any of these may be null when the layout lacks them; the null checks below rely on that.
        bannerContainer = rootView.findViewById(R.id.k2);
        oxfordButton = rootView.findViewById(R.id.l2);
        moreButton = rootView.findViewById(R.id.d2);
        updateVisibility();
        bindClickListeners();
    }

    private void bindClickListeners() {
        if (oxfordButton != null) {
            oxfordButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // When DeviceInfo.canOpenWebsite says no, a toast is shown instead of
                    // launching a browser, and no event is logged.
                    if (v != null && v.getContext() != null) {
                        if (DeviceInfo.canOpenWebsite(v.getContext())) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.oxforddictionaries.com"));
                            // Started from rootView's context, not from the clicked view's.
                            rootView.getContext().startActivity(i);
                            PremiumCardTracker.logEvent(rootView.getContext(), "Oxford_Banner_Oxford_Dictionaries");
                        } else {
                            Toast.makeText(v.getContext(),
                                    R.string.q1,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onMoreDictionaries();
                    }
                    // Logged even when no listener is set.
                    PremiumCardTracker.logEvent(rootView.getContext(), "Oxford_Banner_More_Dictionaries");
                }
            });
        }
    }

    public OxfordBannerListener getListener() {
        return listener;
    }

    public void updateVisibility() {
        // Only the container is null-checked, so when it exists both buttons must exist too.
        // rootView's context must be an Activity for the casts below.
        if (bannerContainer != null) {
            oxfordButton.setBackground(ThemeUtils.getOxfordButtonBackground((Activity) rootView.getContext()));

            if (AppConfig.showMoreDictionaries()) {
                moreButton.setBackground(ThemeUtils.getMoreButtonBackground((Activity) rootView.getContext()));
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.GONE);
            }

            // The banner shows only for the publisher reported by IxbeToApp and only when a
            // more-dictionaries URL list is configured. Otherwise the whole container is hidden,
            // whatever the more button's own state.
            if (IxbeToApp.isOxfordPublisher(rootView.getContext()) && DictionaryUrls.MORE_DICTIONARIES_URLS != null) {
                bannerContainer.setVisibility(View.VISIBLE);
            } else {
                bannerContainer.setVisibility(View.GONE);
            }
        }
    }
}
