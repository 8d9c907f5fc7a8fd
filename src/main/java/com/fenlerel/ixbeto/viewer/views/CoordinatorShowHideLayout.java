/*
 * Lets any CompoundButton drive the app bar: setHiderButton installs a listener that, on each
 * toggle, walks the layout's direct children and calls setExpanded with the new checked state on
 * each AppBarLayout.
 */
package com.fenlerel.ixbeto.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * A coordinator layout whose app bar a hider button shows (checked) or hides (unchecked).
 */
public class CoordinatorShowHideLayout extends CoordinatorLayout {

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHiderButton(CompoundButton button) {
        // Replaces any listener the button already had, and nothing runs until the first toggle,
        // so the app bar keeps its current state when the button is attached.
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // Only direct children are scanned, so an AppBarLayout nested inside another view
                // is left alone.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child instanceof AppBarLayout)
                        ((AppBarLayout) child).setExpanded(checked);
                }
            }
        });
    }
}
