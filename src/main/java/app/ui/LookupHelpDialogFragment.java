/*
 * Full-screen help dialog for the feature controlled by SearchPrefs and the Ttt service. It offers
 * to continue a pending word search or definition, turn the feature off, open its settings, or, on
 * API 29 (Q) and later, ask for the draw-over-other-apps permission. newInstance puts the pending
 * word or link, the follow-up action and a show flag into arguments. onCreateView uses AppConfig's
 * help mode to pick between an inline settings block and a settings link, then sets button
 * visibility from API level and overlay permission. A layout listener created in onCreate and
 * attached in onCreateView resizes the window on every layout pass until onStop removes it.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;

import app.device2.DensityUtils;
import app.device2.DeviceInfo;
import app.metrics.PremiumCardTracker;
import ui.theme.ThemeUtils;
import config.AppConfig;
import dict.search.SearchPrefs;

public class LookupHelpDialogFragment extends DialogFragment implements View.OnClickListener {

    private Button disableButton;
    private Button skipButton;
    private Button continueButton;
    private DialogInterface.OnDismissListener dismissListener;
    private ImageView closeImage;
    private TextView settingsLink;
    private LinearLayout settingsContainer;
    private TextView hintText;
    /**
     * Created once in onCreate and kept in this field, so onStop can remove the same instance that
     * onCreateView added.
     */
    private View.OnLayoutChangeListener layoutListener;

    public static final String TAG = LookupHelpDialogFragment.class.getCanonicalName();

    /**
     * The null checks let this run against a layout that lacks any of these ids. Only the continue
     * and skip buttons get the themed button background.
     */
    private void bindClickListeners() {
        if (closeImage != null) {
            closeImage.setOnClickListener(this);
        }
        if (disableButton != null) {
            disableButton.setOnClickListener(this);
        }
        if (continueButton != null) {
            continueButton.setOnClickListener(this);
            continueButton.setBackground(ThemeUtils.getButtonBackground(getActivity()));
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
            skipButton.setBackground(ThemeUtils.getButtonBackground(getActivity()));
        }
        if (settingsLink != null) {
            settingsLink.setOnClickListener(this);
        }
    }

    /**
     * Gives GONE only on API 29+ when overlay permission is missing. Before API 29 the result is
     * always VISIBLE, so callers read VISIBLE as "permission granted or not needed".
     */
    private int overlayVisibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(getActivity()) ?
                View.GONE : View.VISIBLE;
    }

    /**
     * On API 29+ the stored flag is ignored: help shows whenever overlay permission is missing,
     * even if it was seen before. Earlier versions show it until markHelpShown sets the flag.
     */
    public static boolean shouldShowHelp(Context context) {
        boolean helpShown = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("lookup-help-shown", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return !Settings.canDrawOverlays(context);
        }
        return !helpShown;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private void markHelpShown(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("lookup-help-shown", true);
        editor.apply();
    }

    /**
     * Values go into the arguments Bundle so they survive the framework recreating the fragment.
     * onClick acts on the action only when it is "define" or "search".
     */
    public static LookupHelpDialogFragment newInstance(
            String wordOrHref, String action, boolean showOnce) {
        LookupHelpDialogFragment fragment = new LookupHelpDialogFragment();
        Bundle b = new Bundle();
        b.putString("word-or-href", wordOrHref);
        b.putString("continue", action);
        b.putBoolean("show", showOnce);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Has no null checks, unlike bindClickListeners, so both views must exist in the inflated
     * layout.
     */
    private void hideHints() {
        skipButton.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
    }

    /**
     * Called only on API 29+. Without permission, only the skip button (which requests it) and the
     * hint remain. With permission, the settings block is swapped for the link and the hints are
     * hidden. This overrides the "always"/"once" choice made earlier in onCreateView.
     */
    private void updateButtonVisibility() {
        boolean overlayPermissionGranted = overlayVisibility() == View.VISIBLE;
        if (!overlayPermissionGranted) {
            disableButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
        } else {
            if (settingsContainer != null) {
                settingsContainer.setVisibility(View.GONE);
            }
            if (settingsLink != null) {
                settingsLink.setVisibility(View.VISIBLE);
            }
            hideHints();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields filled in onCreateView.
        if (v == closeImage) {
            dismiss();
        } else if (v == settingsLink) {
            PremiumCardTracker.logEvent(getActivity(), "TTT_Help_Settings");
            dismiss();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showTttSettings();
            }
        } else if (v == continueButton) {
            PremiumCardTracker.logEvent(getActivity(), "TTT_Help_Continue");
            dismiss();
            // Only before API 29 does continue resume the interrupted action. On later versions it
            // just dismisses, and it is visible there only when permission is already granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String wordOrHref = null;
                if (getArguments() != null) {
                    wordOrHref = getArguments().getString("word-or-href");
                }
                if (!TextUtils.isEmpty(wordOrHref)) {
                    String action = "search";
                    if (getArguments() != null) {
                        action = getArguments().getString("continue");
                    }
                    // "define" routes to onFragmentResult with a null first argument, "search"
                    // calls searchWord with true, and any other value does nothing.
                    if ("define".equals(action)) {
                        ((MainActivity) getActivity()).onFragmentResult(null, wordOrHref);
                    } else if ("search".equals(action)) {
                        ((MainActivity) getActivity()).searchWord(wordOrHref, true);
                    }
                }
            }
        } else if (v == disableButton) {
            PremiumCardTracker.logEvent(getActivity(), "TTT_Help_Disable");
            // Turns the feature off in preferences and stops its service before dismissing.
            SearchPrefs.setEnabled(getActivity(), false);
            IxbeToApp.stopTttService(getActivity());
            dismiss();
        } else if (v == skipButton) {
            // Requests the overlay permission through DeviceInfo and closes the dialog.
            DeviceInfo.requestOverlayPermission(getActivity());
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets get a capped size and other devices get the full screen anchored at the bottom,
        // whatever the actual orientation. requireActivity throws if a layout pass happens while
        // the fragment is detached.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Activity a = requireActivity();
                boolean isTablet = DensityUtils.isTablet(a);
                if (isTablet) {
                    LookupHelpDialogFragment.this.setPortraitSize();
                } else {
                    LookupHelpDialogFragment.this.setLandscapeSize();
                }
            }
        };
        // Logged from onCreate, so a fragment that the system recreates logs the shown event
        // again.
        PremiumCardTracker.logEvent(getActivity(), "TTT_Help_Shown");
    }

    /**
     * The empty RelativeLayout is only initial content, because DialogFragment later installs the
     * view returned by onCreateView. The transparent background and MATCH_PARENT layout make the
     * window full-screen until the layout listener resizes it.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the content
        final RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // creating the fullscreen dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.Y, container, false);
        RelativeLayout mainContent = root.findViewById(R.id.O2);
        closeImage = root.findViewById(R.id.R0);
        TextView titleText = root.findViewById(R.id.A5);
        ImageView icon = root.findViewById(R.id.U0);
        settingsContainer = root.findViewById(R.id.u1);
        disableButton = root.findViewById(R.id.A);
        continueButton = root.findViewById(R.id.y);
        skipButton = root.findViewById(R.id.t);
        settingsLink = root.findViewById(R.id.b5);
        hintText = root.findViewById(R.id.w3);
        RelativeLayout iconContainer = root.findViewById(R.id.E2);

        // The icon container's background must be an AnimationDrawable, or this cast throws
        // ClassCastException; start() begins its frame animation.
        AnimationDrawable frameAnimation = (AnimationDrawable) iconContainer.getBackground();
        frameAnimation.start();

        // Every later layout of the root resizes the dialog window through the listener.
        root.addOnLayoutChangeListener(layoutListener);

        bindClickListeners();

        String behavior = AppConfig.getLookupHelpMode();
        // getArguments() is expected to be non-null, which newInstance guarantees.
        boolean explicitShow = getArguments().getBoolean("show");
        // Example: mode "always" shows the inline settings block; "once" with show=false also
        // shows it; "once" with show=true, or any other mode, shows only the settings link.
        if (behavior.equals("always") || (behavior.equals("once") && !explicitShow)) {
            if (settingsLink != null) {
                settingsLink.setVisibility(View.GONE);
            }
            if (settingsContainer != null) {
                settingsContainer.setVisibility(View.VISIBLE);
            }
            boolean openSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && !Settings.canDrawOverlays(getActivity());
            // On API 29+ without overlay permission the help is not marked as shown, and is marked
            // in every other case of this branch.
            if (!openSettings) {
                markHelpShown(getActivity());
            }

        } else {
            if (settingsContainer != null) {
                settingsContainer.setVisibility(View.GONE);
            }
            if (settingsLink != null) {
                settingsLink.setVisibility(View.VISIBLE);
            }
        }

        // Before API 29 the skip button and hint never apply. From API 29 the buttons follow the
        // current overlay permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            hideHints();
        } else {
            updateButtonVisibility();
        }
        return root;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The external listener, when one is set, is told before the permission check below.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        // However the dialog is closed on API 29+, lacking overlay permission leaves the feature
        // turned off in SearchPrefs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasPermission = Settings.canDrawOverlays(getActivity());
            if (!hasPermission) {
                SearchPrefs.setEnabled(getActivity(), false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the resizing listener so no resize runs while the fragment is stopped.
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    /**
     * Example at density 2 with a 800×1280 dp screen: width becomes round(400×2)=800 px and height
     * round(650×2)=1300 px, or 1200 px when the reduced-height edition caps at 600 dp. A dimension
     * at or below its cap uses MATCH_PARENT instead. If getDialog() or its window is null, the
     * NullPointerException is caught and the size is left unchanged.
     */
    public void setPortraitSize() {
        try {
            int width;
            int height;
            int _400dp;
            int _650dp = 650;
            if (IxbeToApp.isReducedHeightEdition(getActivity())) {
                _650dp = 600;
            }
            Configuration config = getResources()
                    .getConfiguration();
            int w = config.screenWidthDp;
            int h = config.screenHeightDp;
            float density = getResources().getDisplayMetrics().density;

            _400dp = Math.round(400 * density);

            width = w > 400 ? _400dp : ViewGroup.LayoutParams.MATCH_PARENT;
            height = h > _650dp ? Math.round(_650dp * density) : ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException npe) {

        }
    }

    /**
     * Fills the screen and anchors at the bottom. Galaxy S8 devices use MATCH_PARENT. Other
     * devices get the configured screen size in pixels, e.g. 360×740 dp at density 3 gives
     * 1080×2220 px. A null dialog or window is caught the same way as in setPortraitSize.
     */
    public void setLandscapeSize() {
        try {
            if (DeviceInfo.isGalaxyS8()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);

            } else {
                Configuration config = getResources()
                        .getConfiguration();
                float density = getResources().getDisplayMetrics().density;
                int w = Math.round(config.screenWidthDp * density);
                int h = Math.round(config.screenHeightDp * density);

                getDialog().getWindow().setLayout(w,
                        h);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }

        } catch (NullPointerException npe) {

        }
    }


}
