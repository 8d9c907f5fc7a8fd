/*
 * Bottom sheet dialog base that inflates a subclass layout, resizes its window on every layout
 * pass of that view, and passes dismissal on to the host activity. Subclasses supply the layout
 * and may override the width, height and margin hooks that onLayoutChange reads.
 */
package app.purchase2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.device2.DensityUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public abstract class BaseBottomSheetFragment extends BottomSheetDialogFragment implements View.OnLayoutChangeListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent. The fragment registers itself as the view's
        // layout listener, so each layout pass re-applies the window size.
        View view = View.inflate(getContext(), getLayoutId(), null);
        view.addOnLayoutChangeListener(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();

        // The host activity hears about the dismissal only if it implements OnDismissListener.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    /**
     * Sizes the dialog window for the current screen and anchors it to the bottom.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (getActivity() != null && getDialog() != null && getDialog().getWindow() != null) {
           // Large tablets are tested before plain tablets, so their size wins if both checks
           // hold. The defaults are 400dp by 450dp plus margin on a large tablet, full width by
           // the same height on a tablet, and 400dp wide on a phone.
           if(DensityUtils.isLargeTablet(requireActivity())) {
                getDialog().getWindow().setLayout(getWideWidth(), getTallHeight());
            } else if (DensityUtils.isTablet(getActivity())) {
               getDialog().getWindow().setLayout(getMatchWidth(), getMediumHeight());
            } else {
               getDialog().getWindow().setLayout(getCompactWidth(), getCompactHeight());
           }

            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    protected int getCompactWidth() {
        return (int) DensityUtils.dpToPx(400);
    }

    protected int getWideWidth() {
        return (int) DensityUtils.dpToPx(400);
    }

    protected int getCompactHeight() {
        // With the default margin of 0 this gives -2, which is the value of
        // ViewGroup.LayoutParams.WRAP_CONTENT, so phone dialogs wrap their content height.
        return getBaseMargin() -2;
    }

    /**
     * Width used for medium screens; matches the parent by default.
     */
    protected int getMatchWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    protected int getMediumHeight() {
        return (int) DensityUtils.dpToPx(450) + getBaseMargin();
    }

    protected int getTallHeight() {
        return (int) DensityUtils.dpToPx(450) + getBaseMargin();
    }

    /**
     * This value is added to the 450dp heights and also shifts the compact height, so a nonzero
     * override changes all three.
     */
    protected int getBaseMargin() {
        return 0;
    }

    protected abstract
    @LayoutRes
    int getLayoutId();
}
