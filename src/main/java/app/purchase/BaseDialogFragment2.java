/*
 * A base dialog that builds its Dialog with getTheme() and inflates getLayoutResId(). It resizes
 * its window on layout changes only while the fragment is started. Large screens get pixel caps;
 * other screens get width, height and gravity from overridable hooks that default to full screen
 * at the bottom. Dismissal is forwarded to the host activity when that activity implements
 * DialogInterface.OnDismissListener, and show commits with state loss allowed.
 */
package app.purchase;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.device2.DensityUtils;
import app.device2.DeviceInfo;

@Deprecated
public abstract class BaseDialogFragment2 extends DialogFragment {
    /**
     * The listener is built in onCreate, attached in onStart and removed in onStop, so resizing
     * happens only between start and stop.
     */
    private View.OnLayoutChangeListener layoutListener;

    protected abstract int getLayoutResId();

    /**
     * The defaults are already in pixels, converted from 650 and 400 dp, which is why applyMaxSize
     * compares them with the screen size multiplied by density.
     */
    protected int getDefaultHeight() {
        return (int) DensityUtils.dpToPx(650);
    }

    protected int getDefaultWidth() {
        return (int) DensityUtils.dpToPx(400);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                resizeWindow();
            }
        };
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(layoutParams);

        // Passing getTheme() lets subclasses choose the dialog style through DialogFragment's
        // theme setting.
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        if (dialog.getWindow() != null) {
            // Subclasses that return false from hasColorBackground keep the theme's window
            // background instead of a transparent one.
            if (hasColorBackground()) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No listener is attached here; onStart does that once getView() returns this view.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // getActivity() can be null after detachment; instanceof is false for null, so the forward
        // is skipped in that case.
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // onStart runs after onCreateView, so getView() is set here; this registration pairs with
        // the removal in onStop.
        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    /** Get the dialog width according to the device/screen configuration */
    protected int getWindowWidth() {

        // When DeviceInfo's model check passes, the result is MATCH_PARENT. Otherwise it is the
        // screen width in pixels, for example 411 dp at density 2.625 rounds to 1079.
        if (DeviceInfo.isGalaxyS8()) {

            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else {

            Configuration configuration = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            int dialogWidth = Math.round(configuration.screenWidthDp * density);

            return dialogWidth;
        }
    }

    /** Get the dialog height according to the device/screen configuration */
    protected int getWindowHeight() {

        // The height works the same way, for example 683 dp at density 2 gives 1366 px.
        if (DeviceInfo.isGalaxyS8()) {

            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else {

            Configuration configuration = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            int dialogHeight = Math.round(configuration.screenHeightDp * density);

            return dialogHeight;
        }
    }

    /**
     * Show the dialog.
     * Avoids IllegalStateException if your Activity may have already saved its instance state.
     */
    @Override
    public void show(@NonNull FragmentManager fragmentManager, @Nullable String tag) {

        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, though the add can then be lost on restore. Any IllegalStateException that is
        // still thrown is only logged, and the dialog is not shown.
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e(getClass().getCanonicalName(), "Failed to show MSDialogFragment with tag:" + tag);
        }
    }

    /**
     * Set the dialog width and height according to the screen configuration.
     */
    public void applyMaxSize() {

        try {
            Configuration configuration = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;
            // The comparison is in pixels. For example, if getDefaultWidth() returns 800, a 600 dp
            // screen at density 2 (1200 px) is capped to 800. A screen not above the default gets
            // -1, which is MATCH_PARENT.
            int dialogWidth = configuration.screenWidthDp * density > getDefaultWidth() ? getDefaultWidth() : -1;
            int dialogHeight = configuration.screenHeightDp * density > getDefaultHeight() ? getDefaultHeight() : -1;

            // A missing dialog or window ends in a swallowed NullPointerException, leaving the
            // size unchanged.
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Set the dialog width and height according to the screen configuration.
     */
    public void applyFixedSize() {

        try {
            // Width, height and gravity all come from overridable hooks, so subclasses can reshape
            // small-screen sizing without overriding this method.
            getDialog().getWindow().setLayout(getWindowWidth(), getWindowHeight());
            getDialog().getWindow().setGravity(getGravity());

        } catch (NullPointerException e) {
        }
    }

    protected void resizeWindow() {

        // Large screens get capped pixel sizes; other screens use the hook-driven size and
        // gravity.
        if (DensityUtils.isLargeScreen(requireActivity())) {
            applyMaxSize();
        } else {
            applyFixedSize();
        }
    }

    /**
     * The default true makes onCreateDialog give the window a transparent background.
     */
    protected boolean hasColorBackground() {
        return true;
    }

    protected int getGravity() {
        return Gravity.BOTTOM;
    }
}
