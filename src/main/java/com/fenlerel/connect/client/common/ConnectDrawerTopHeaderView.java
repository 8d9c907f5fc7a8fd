/*
 * A drawer header that fills its child views from the ConnectManager's current user every time
 * invalidate() runs, with the first run from onFinishInflate. With no user it shows the build type
 * and a sign-in action. With a user it shows the display name and an account action. Clicks on the
 * child text views are forwarded to the header's own performClick. Gaining focus darkens the
 * background with a themed color.
 */
package com.fenlerel.connect.client.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.utils.ViewUtils;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.connect.ConnectUser;
import com.fenlerel.connect.common.beans.Alias;

import java.util.List;

public class ConnectDrawerTopHeaderView extends LinearLayout {

    @NonNull
    private final View.OnClickListener clickListener;

    public ConnectDrawerTopHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectDrawerTopHeaderView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        // One listener is shared by all the clickable children, so a click on any of them is
        // handled as a click on the header itself.
        clickListener = v -> ConnectDrawerTopHeaderView.this.handleClick(v);
    }

    private void handleClick(View v) {
        performClick();
    }

    @Override
    public void invalidate() {
        // Each call fetches the user again and rebinds every child, so it needs the children
        // already inflated. Before that, findViewById returns null and the setters would throw.
        super.invalidate();
        ConnectManager manager = ConnectManager.getInstance();
        ConnectUser profile = manager.getUser();
        TextView line1 = findViewById(R.id.o);
        TextView line2 = findViewById(R.id.q);
        TextView action = findViewById(R.id.Y);
        TextView license = findViewById(R.id.p);
        ImageView avatar = findViewById(R.id.n);
        action.setOnClickListener(clickListener);
        // Signed-out state: the build type shows in the first line, the action reads as sign-in,
        // and the name line is hidden.
        if (profile == null) {
            line1.setText(BaseApplication.getInstance().getBuildType());
            line1.setOnClickListener(clickListener);
            line1.setVisibility(VISIBLE);
            action.setText(getContext().getString(R.string.sign_in_title));
            line2.setVisibility(GONE);
        } else {
            line1.setVisibility(GONE);
            line2.setVisibility(VISIBLE);
            String displayName = profile.getDisplayName();
            line2.setText(ViewUtils.applyDirectionalText(line2, displayName, true));
            line2.setOnClickListener(clickListener);
            if (TextUtils.isEmpty(profile.currentProfile().getCurrentAlias())) {
                List<Alias> aliases = profile.currentProfile().getAliases();
                if (aliases != null && !aliases.isEmpty()) {
                    Alias alias = aliases.get(0);
                    displayName = alias.getAlias();
                }
            }
            action.setText(getContext().getString(R.string.my_account));
        }
        // The avatar and the cover are fetched from the connect handler in both states, and the
        // background is replaced on every invalidate.
        avatar.setImageDrawable(manager.getConnectHandler().getAvatarDrawable(R.attr.d));
        setBackgroundDrawable(manager.getConnectHandler().getCoverDrawable(false));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This is the first population, because child views exist only once inflation has
        // finished.
        invalidate();
    }

    @Override
    public void onFocusChanged(boolean b, int i, Rect rect) {
        super.onFocusChanged(b, i, rect);
        // Reads a single themed color attribute. If the theme lacks it, the default of 0 is used.
        int[] resIds = new int[]{R.attr.a};
        TypedArray typedArray = getContext().obtainStyledAttributes(resIds);
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();

        // Focus gained darkens the current background with that color, and focus lost removes the
        // filter. Both branches need a background to be set.
        if (b) {
            getBackground().setColorFilter(color, PorterDuff.Mode.DARKEN);
        } else {
            getBackground().setColorFilter(null);
        }
    }

}
