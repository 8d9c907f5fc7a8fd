/*
 * Builds a fixed vertical root holding a full-size FrameLayout and installs it through the
 * superclass. Later calls by layout id then fill only that frame, which exists before any layout
 * is set.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

/**
 * A dialog whose layout goes into a content area that exists from construction on, so a subclass
 * may look views up before it sets its layout.
 */
public class OfficeDialog extends AppCompatDialog {
    private final FrameLayout content;

    public OfficeDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        content = new FrameLayout(context);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.setContentView(root);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clears the previous layout first, so a second call replaces it rather than stacking on
        // top. Inflating with attach set to true gives the new root FrameLayout params.
        content.removeAllViews();
        getLayoutInflater().inflate(layoutResID, content, true);
    }

    public void setContentLayoutParams(ViewGroup.LayoutParams params) {
        // The frame's parent is a LinearLayout, so the params should be LinearLayout.LayoutParams,
        // which it reads when measuring.
        content.setLayoutParams(params);
    }
}
