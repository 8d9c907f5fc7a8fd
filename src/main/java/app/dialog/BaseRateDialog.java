/*
 * Gives DialogFragment subclasses a base to which they supply a layout id and size hooks.
 * onCreateView inflates the layout without attaching it. onStart, once the dialog window exists,
 * clears its background and applies a gravity and a width and height chosen by device type and
 * orientation. By default the hooks chain so that tablet and landscape sizes fall back to the
 * portrait ones. Width defaults to WRAP_CONTENT unless isFullWidth is true, and height defaults to
 * WRAP_CONTENT.
 */
package app.dialog;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.device2.DensityUtils;

/**
 * A dialog showing the layout of getLayoutId() on a transparent window. Its size comes from
 * hooks: tablets take the tablet size, other screens the size for their orientation, within the
 * minimum and maximum; MATCH_PARENT and WRAP_CONTENT pass unchanged.
 */
public abstract class BaseRateDialog extends DialogFragment {

    protected abstract int getLayoutId();

    /**
     * Defers to getDialogGravity, so a subclass may override either one; the default is CENTER.
     */
    protected int getGravity() {
        return getDialogGravity();
    }

    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected int getDialogWidth() {
        // The tablet check comes first, so tablets go through getTabletWidth, which by default
        // routes back to the landscape or portrait hooks.
        return DensityUtils.isTablet(requireActivity()) ? getTabletWidth()
                : isLandscape() ? getLandscapeWidth() : getPortraitWidth();
    }

    protected int getDialogHeight() {
        return DensityUtils.isTablet(requireActivity()) ? getTabletHeight()
                : isLandscape() ? getLandscapeHeight() : getPortraitHeight();
    }

    protected int getTabletWidth() {
        return isLandscape() ? getLandscapeWidth() : getPortraitWidth();
    }

    protected int getTabletHeight() {
        return isLandscape() ? getLandscapeHeight() : getPortraitHeight();
    }

    protected int getPortraitWidth() {
        return isFullWidth() ? ViewGroup.LayoutParams.MATCH_PARENT : getWidth();
    }

    protected int getLandscapeWidth() {
        return getPortraitWidth();
    }

    protected int getWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected int getPortraitHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected int getLandscapeHeight() {
        return getPortraitHeight();
    }

    protected boolean isFullWidth() {
        return false;
    }

    protected int getMinWidth() {
        return 0;
    }

    protected int getMaxDialogWidth() {
        return Integer.MAX_VALUE;
    }

    protected int getMaxDialogHeight() {
        return Integer.MAX_VALUE;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() can be null, for example when the fragment is not shown as a dialog, and
        // then no sizing is applied.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            // The transparent background lets the layout's own shape show instead of the default
            // dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is clamped between getMinWidth and its maximum, while height only has a
            // maximum.
            window.setLayout(limit(getDialogWidth(), getMinWidth(), getMaxDialogWidth()),
                    limit(getDialogHeight(), 0, getMaxDialogHeight()));
            window.setGravity(getGravity());
        }
    }

    private static int limit(int size, int min, int max) {
        // Negative sizes are MATCH_PARENT (-1) and WRAP_CONTENT (-2) and pass unclamped. For
        // example, 900 with min 0 and max 720 becomes 720, and 100 with min 300 becomes 300.
        return size < 0 ? size : Math.max(min, Math.min(size, max));
    }
}
