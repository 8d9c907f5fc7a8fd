/*
 * Base fragment that keeps an ad banner resumed. It resumes the banner in onResume and whenever
 * licence registration changes, and destroys it in onDestroy. Subclasses assign adBanner; while it
 * is null, both paths do nothing.
 */
package com.fenlerel.ixbeto.viewer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.dictionary.config.LicenseManager;
import com.fenlerel.libs.msbase.ads.SmartAdBanner;

public abstract class BaseAdFragment extends Fragment implements LicenseManager.RegistrationListener, IxbeToApp.Refreshable {
    protected SmartAdBanner adBanner;

    @Override
    public void onRegistrationChanged() {
        refreshAdBanner();
    }

    @Override
    public void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy2();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshAdBanner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void refreshAdBanner() {
        // ArticleFragment instances skip the resume entirely, even when they have a banner set.
        if (this instanceof ArticleFragment) {
            // nothing to do for ArticleFragment
        } else if (adBanner != null) {
            adBanner.resume(getActivity());
        }
    }

    @Override
    public void refresh() {

    }

    /** The screen's content changed, for example a download completed. */
    public void refreshContent() {
    }

    /** A purchase, subscription or licence changed. */
    public void onPurchaseStateChanged() {
    }
}
