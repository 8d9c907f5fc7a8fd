/*
 * A ListView whose child layout pass swallows any IllegalStateException, so one failing layout
 * does not crash the app.
 */
package com.fenlerel.libs.ixbeto.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewWords extends ListView {

    public ListViewWords(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void layoutChildren() {
        // The exception is caught only around the superclass layout pass, so the list may show
        // stale children after a failure.
        try {
            super.layoutChildren();
        } catch (IllegalStateException e) {
            // Layout failures are ignored
        }
    }
}
