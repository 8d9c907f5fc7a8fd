/*
 * Full-screen translucent dialog sized to the whole screen in both orientations. On attach it
 * picks a translucent no-title theme, saves the activity's status bar color and replaces it with a
 * theme color; on dismiss it restores that color and sets the translucent-status flag on the
 * activity window. On start it shifts its view down with a negative bottom margin tied to the
 * navigation bar height.
 */
package app.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.device2.DensityUtils;
import ui.theme.ThemeUtils;

import com.fenlerel.ixbeto.viewer.R;

import app.dialog.BaseRateDialog;

public class TranslucentDialogFragment extends BaseRateDialog {

    public static final String TAG = TranslucentDialogFragment.class.getCanonicalName();

    private int originalStatusBarColor;
    private int statusBarColor;

    public static TranslucentDialogFragment newInstance() {
        Bundle args = new Bundle();
        TranslucentDialogFragment fragment = new TranslucentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static TranslucentDialogFragment show(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        TranslucentDialogFragment fragment = newInstance();
        fragment.show(fm, TranslucentDialogFragment.TAG);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        // Style is set during attach, before the dialog is built, so the translucent full-screen
        // theme applies to it.
        setStyle(style, theme);
        // Saved before it is changed, so onDismiss can put back the activity's own color.
        originalStatusBarColor = DensityUtils.getStatusBarColor(requireActivity());
        statusBarColor = ThemeUtils.getColorI(getActivity());
        DensityUtils.setStatusBarColor(requireActivity(), statusBarColor);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        DensityUtils.setStatusBarColor(requireActivity(), originalStatusBarColor);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unary minus binds before division: a 97 px navigation bar gives -97 / 2 = -48 px,
        // truncated toward zero.
        int fix = (- DensityUtils.getNavigationBarHeight(requireActivity()) / 2);
        // The cast assumes the dialog's root view sits in a FrameLayout; any other parent would
        // throw ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getView().getLayoutParams();
        params.bottomMargin = fix;
        getView().setLayoutParams(params);
    }

    @Override
    protected int getPortraitHeight() {
        return DensityUtils.getScreenSize(requireActivity()).y;
    }

    @Override
    protected int getLandscapeHeight() {
        return getPortraitHeight();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.translucent_dialog;
    }

    @Override
    protected int getPortraitWidth() {
        return DensityUtils.getScreenSize(requireActivity()).x;
    }

    @Override
    protected int getLandscapeWidth() {
        return getPortraitWidth();
    }

    @Override
    protected boolean isFullWidth() {
        return false;
    }

}
