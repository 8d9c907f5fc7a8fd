/*
 * Tracks which page fragment the ViewPager treats as primary. Callers read it through
 * getCurrentFragment, and article pages are also registered as the active article in
 * DownloadRegistry.
 */
package com.fenlerel.ixbeto.viewer;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages of articles; the page shown is the current fragment and the active article.
 */
public abstract class ArticlePagerAdapter extends FragmentStatePagerAdapter {
    /** Off while the primary page changes hands. */
    protected boolean swipeEnabled = true;
    private Fragment currentFragment;

    public ArticlePagerAdapter(FragmentManager fm) {
        // Only the primary page is resumed; the pages kept beside it stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls setPrimaryItem repeatedly as it settles, and the cast holds because this
        // adapter's items are fragments. A page that is not an article leaves DownloadRegistry's
        // active article unchanged.
        currentFragment = (Fragment) object;
        if (object instanceof ArticleFragment)
            DownloadRegistry.setActive((ArticleFragment) object);
    }
}
