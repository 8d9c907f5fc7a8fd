/*
 * Builds a borderless full-window Dialog with a transparent background, then resizes it on each
 * layout pass of the inflated view. onCreate creates the listener, onCreateView registers it and
 * onStop removes it. On every resize, resizeForScreen chooses between capped sizing and
 * bottom-anchored full-screen sizing. After the view exists, onViewCreated calls the
 * applyDarkBackground hook.
 */
package app.purchase;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.device2.DensityUtils;
import app.device2.DeviceInfo;

/**
 * Base for dialogs inflated from getLayoutId() that resize on every layout change: capped in
 * size on large screens, filling the screen at the bottom otherwise.
 */
@Deprecated
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * This is the layout resource that onCreateView inflates; subclasses must supply it.
     */
    protected abstract int getLayoutId();

    /**
     * These dp caps are read only by applyFixedSize, so overriding them changes sizing only on
     * large screens.
     */
    protected int getMaxHeightDp() {
        return 650;
    }

    protected int getMaxWidthDp() {
        return 400;
    }

    /**
     * The listener is created in onCreate so that it already exists when onCreateView registers
     * it.
     */
    private View.OnLayoutChangeListener layoutListener;
    /**
     * This optional listener is told after the framework's own dismiss handling; when it is null,
     * nothing extra runs.
     */
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                resizeForScreen();
            }
        };
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty full-size RelativeLayout is set as the dialog content; the fragment's inflated
        // view is supplied separately through onCreateView.
        RelativeLayout root = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(layoutParams);

        Dialog dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        if (dialog.getWindow() != null) {
            // The transparent background and the MATCH_PARENT size make the window full-screen
            // until the first layout pass resizes it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Every layout change of this view calls resizeForScreen, so the window follows rotations
        // and size changes.
        view.addOnLayoutChangeListener(layoutListener);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyDarkBackground();
    }

    /**
     * Runs once the view exists; subclasses restyle their own views for a dark theme.
     */
    public void applyDarkBackground() {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removing the listener here stops layout passes after onStop from resizing the window.
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    /**
     * Pick the resize method according to the screen.
     */
    protected void resizeForScreen() {

        if (DensityUtils.isLargeScreen(requireActivity())) {
            applyFixedSize();
        } else {
            applyBottomSheetSize();
        }
    }

    public void applyFixedSize() {

        try {
            Configuration configuration = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;
            // A dimension is capped only when the screen exceeds the cap. For example,
            // screenWidthDp 600 at density 2 gives Math.round(400 * 2) = 800 px, while
            // screenWidthDp 360 gives -1, which equals ViewGroup.LayoutParams.MATCH_PARENT.
            int dialogWidth = configuration.screenWidthDp > getMaxWidthDp() ? Math.round(getMaxWidthDp() * density) : -1;
            int dialogHeight = configuration.screenHeightDp > getMaxHeightDp() ? Math.round(getMaxHeightDp() * density) : -1;

            // A missing dialog or window throws NullPointerException, which is swallowed, so the
            // size simply stays unchanged.
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        } catch (NullPointerException e) {
        }
    }

    public void applyBottomSheetSize() {

        try {

            // When DeviceInfo's model check passes, the window is MATCH_PARENT. Otherwise it is
            // the configured screen size in pixels, for example 360 x 640 dp at density 3 gives
            // 1080 x 1920. In both cases it is anchored to the bottom.
            if (DeviceInfo.isGalaxyS8()) {

                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration configuration = getResources().getConfiguration();
                float density = getResources().getDisplayMetrics().density;
                int dialogWidth = Math.round(configuration.screenWidthDp * density);
                int dialogHeight = Math.round(configuration.screenHeightDp * density);

                getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }

        } catch (NullPointerException e) {
        }
    }
}
