/*
 * A blank view whose height, on API 23 and later once root window insets are available, is
 * replaced by the larger of the system window's top inset and dp(24), plus dp(16). Otherwise it
 * keeps the normal measured height.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.Nullable;

import app.device2.DensityUtils;

/**
 * Creates a top inset sized from the system window's top inset.
 */
public class TopInsetView extends View {
    public TopInsetView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TopInsetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (Build.VERSION.SDK_INT >= 23) {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null) {
                int height = getMeasuredHeight();
                // The height from super is discarded and only the width from super is kept. For
                // example, an inset smaller than dp(24) still yields dp(24) + dp(16).
                height = Math.max(insets.getSystemWindowInsetTop(), DensityUtils.dp(24)) +
                        DensityUtils.dp(16);
                setMeasuredDimension(getMeasuredWidth(), height);
            }
        }
    }
}
