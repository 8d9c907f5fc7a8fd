package com.fenlerel.ixbeto.viewer;

import androidx.fragment.app.Fragment;

/**
 * The base of the main screen's list screens (bookmarks).
 */
public abstract class BaseListFragment2 extends Fragment {
}
