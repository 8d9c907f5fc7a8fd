/*
 * Subclasses the AppCompat SearchView without changing it, keeping both the code constructor and
 * the attribute constructor that layout inflation uses, so it can be named in XML.
 */
package com.fenlerel.ixbeto.viewer.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The search box of the main screen's header; MainActivity.configureSearchView wires its queries.
 */
public class SearchView extends androidx.appcompat.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
