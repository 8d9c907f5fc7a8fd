/*
 * SignInDialog shown as a bottom sheet: its content slides up when built and slides down before
 * dismissal. Dragging the sheet to hidden goes through onBackPressed but clears animateOnDismiss,
 * so dismiss skips the exit animation for a sheet already off screen. The close button removes its
 * own listener before calling back, so repeated taps run it once.
 */
package account.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import login.LoginHandler;
import login.SignInResultListener;

public class SheetDialog extends SignInDialog {

    private View sheetContent;
    private View sheetView;
    /**
     * True until the sheet is dragged to hidden; after that, dismiss closes at once.
     */
    private boolean animateOnDismiss = true;

    public SheetDialog(ConnectManager connectClient, boolean finishOnDismiss, int signInType, boolean saveEmail, String initialEmail, String googleSignUpAttemptId, String financeDomain, LoginHandler.TokenListener tokenListener, SignInResultListener signInResultListener) {
        super(connectClient, finishOnDismiss, signInType, saveEmail, initialEmail, googleSignUpAttemptId, financeDomain, tokenListener, signInResultListener);

        sheetContent = findViewById(R.id.I0);
        sheetView = findViewById(R.id.J0);
        findViewById(R.id.G).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.y).setOnClickListener(null);

        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheetView);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Only the hidden state closes the dialog; dragging and settling states are
                // ignored.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    animateOnDismiss = false;
                    onBackPressed();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        Animation toUp = AnimationUtils.loadAnimation(getContext(), R.anim.a);
        sheetContent.startAnimation(toUp);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.sign_in_sheet;
    }

    private void onCloseClicked(View view) {
        // Dropping the listener stops a second tap during the exit animation from calling
        // onBackPressed again.
        view.setOnClickListener(null);
        onBackPressed();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.o;
    }

    @Override
    public boolean shouldDisableDim() {
        return false;
    }

    @Override
    public void dismiss() {
        // The exit animation plays first, and the real dismiss runs in onAnimationEnd, so the
        // dialog stays open while the content slides down.
        if (animateOnDismiss) {
            Animation toDown = AnimationUtils.loadAnimation(getContext(), R.anim.b);
            toDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    SheetDialog.super.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            sheetContent.startAnimation(toDown);
        } else {
            super.dismiss();
        }
    }
}
