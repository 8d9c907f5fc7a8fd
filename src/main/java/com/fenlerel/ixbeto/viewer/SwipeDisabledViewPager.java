/*
 * ViewPager whose swiping can be turned off: while swipeEnabled is false, both touch hooks return
 * false before reaching ViewPager, so it neither intercepts child touches nor scrolls by drag.
 */
package com.fenlerel.ixbeto.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeDisabledViewPager extends ViewPager {
	private boolean swipeEnabled = true;
	
    public SwipeDisabledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }

    /**
     * Defaults to true; a change takes effect from the next touch event.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
