/*
 * Builds and drives the sign-in dialog. The constructor inflates the content, wires the provider
 * buttons, picks a page layout from the integer signInType and submits any pre-entered
 * credentials. The buttons and onAttachedToWindow hand off to provider connection or to follow-up
 * email, phone and SMS dialogs, and only run these when NetworkActionHelper allows it. showType
 * records the current SignInType and keepOpen flag, which refreshRunnable re-applies whenever the
 * scroll view's bounds change. Dismissal restores the saved status bar color and resets the
 * activity's theme listener, and a skip can either notify listeners or finish the hosting
 * activity.
 */
package account.ui;

import app.utils.AssertHelper;
import app.utils.ViewUtils;
import app.util.ActivityHelper;
import app.theme.ThemeColorListener;
import api.result.ApiResult;
import api.result.ResultListener;
import login.LoginConfig;
import login.LoginHandler;
import login.SignInResultListener;
import util.AppUtils;
import app.device2.DensityUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.facebook.FacebookSdk;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.android.SecureActivity;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.client.utils.ResourceIdUtils;
import com.fenlerel.connect.client.utils.TextureVideoView;
import com.fenlerel.connect.common.io.ApiException;

import java.util.Locale;

public class SignInDialog extends SignUpDialog implements View.OnLayoutChangeListener {
   /**
    * Last type passed to showType, which may be null; refreshRunnable re-applies it together with
    * keepOpen.
    */
   private SignInType signInType;
   /**
    * Last divider flag passed to showType; it also decides whether a banner tap notifies listeners
    * in finishSignIn.
    */
   private boolean keepOpen;
   // Re-applies the current type after the scroll view's layout changed
   private Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
         SignInDialog.this.showType(SignInDialog.this.signInType, SignInDialog.this.keepOpen);
      }
   };
   private Button mailButton;
   private Button facebookButton;
   private Button googleButton;
   private Button dropboxButton;
   /**
    * Passed to the mail and custom sign-in child dialogs so that closing them restores the dim
    * view hidden by the password and link buttons.
    */
   private DialogInterface.OnDismissListener dismissListener;
   private SignInResultListener resultListener;
   private boolean finishOnDismiss;
   private String sourceId;
   /**
    * Status bar color to restore on dismiss; 0 means nothing is saved, and onDismiss resets it to
    * 0 after restoring so a second dismiss does nothing.
    */
   private int originalStatusBarColor;

   public SignInDialog(final ConnectManager connect, final boolean showHeader, final int signInType, final boolean finishOnDismiss,
      String sourceId, String enteredEmail, String enteredPassword,
      LoginHandler.TokenListener tokenProviderListener, SignInResultListener resultListener) {
      super(connect, "DialogSignIn", R.string.sign_in_title, false, null);

      // A result listener only makes sense with the header, whose skip action is what reports
      // onSkipped to it.
      if (resultListener != null) {
         AssertHelper.check(showHeader);
      }

      this.finishOnDismiss = finishOnDismiss;
      this.sourceId = sourceId;
      this.resultListener = resultListener;

      if (showHeader) {
         TextView header = this.findViewById(R.id.Q);

         if (header != null) {
            header.setFocusable(true);
            header.setText(R.string.skip);
            header.setTextColor(connect.getActivity().getResources().getColor(R.color.sign_in_header_text));

            header.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  // A header skip passes true, so listeners hear onSkipped and, when
                  // finishOnDismiss is set, the error dialog is shown in place of a dismiss.
                  SignInDialog.this.finishSignIn(true);
               }
            });
         }

         if (this.getToolbar() != null) {
            this.getToolbar().setNavigationIcon(null);
         }
         if (finishOnDismiss) {
            // Goes through the overridden setOnDismissListener, so this dialog's own onDismiss
            // still runs before the activity is finished for a user who is not logged in.
            this.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface arg0) {
                  if (!connect.isLoggedIn()) {
                     if (AppUtils.canShowUi()) {
                        try {
                           connect.getActivity().finish();
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  }
               }
            });


         }
      }

      final LayoutInflater inflater = LayoutInflater.from(this.getContext());
      // The content layout is inflated into the parent's container before any findViewById below,
      // so every button lookup depends on it.
      inflater.inflate(this.getContentLayoutId(), this.getContainer());
      this.getScrollView().setScrollbarFadingEnabled(false);

      this.dismissListener = new DialogInterface.OnDismissListener() {
         public void onDismiss(DialogInterface dialog) {
            SignInDialog.this.onDialogDismissed(dialog);
         }
      };
      this.facebookButton = this.findViewById(R.id.j0);
      // Each provider button is disabled on click to block repeat taps and passes its own provider
      // id to signInWith, which re-enables the buttons when there is no connection.
      setStartIcon(this.facebookButton, R.drawable.g);
      if (!connect.getHost().isFacebookEnabled()) {
         this.facebookButton.setVisibility(View.GONE);
      }

      this.facebookButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // The Facebook SDK is fully initialized only here, just before a Facebook connect is
            // requested.
            FacebookSdk.fullyInitialize();
            SignInDialog.this.facebookButton.setEnabled(false);
            SignInDialog.this.signInWith(2L);
         }
      });
      this.dropboxButton = this.findViewById(R.id.n0);
      if (!connect.getHost().isDropboxEnabled()) {
         this.dropboxButton.setVisibility(View.GONE);
      }

      setStartIcon(this.dropboxButton, R.drawable.i);
      this.dropboxButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            SignInDialog.this.dropboxButton.setEnabled(false);
            SignInDialog.this.signInWith(6L);
         }
      });
      this.googleButton = this.findViewById(R.id.k0);
      if (!connect.getHost().isGoogleEnabled()) {
         this.googleButton.setVisibility(View.GONE);
      }

      setStartIcon(this.googleButton, R.drawable.h);
      this.googleButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            SignInDialog.this.googleButton.setEnabled(false);
            SignInDialog.this.signInWith(3L);
         }
      });
      this.mailButton = this.findViewById(R.id.e0);
      if (!connect.getHost().isEmailEnabled()) {
         this.mailButton.setVisibility(View.GONE);
      }

      setStartIcon(this.mailButton, R.drawable.d);
      this.mailButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            SignInDialog.this.mailButton.setEnabled(false);
            SignInDialog.this.signInWith(5L);
         }
      });
      Button passwordButton = this.findViewById(R.id.h0);
      setStartIcon(passwordButton, R.drawable.f);
      passwordButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Hiding the dim view is undone in onDialogDismissed once the child dialog, given
            // dismissListener, closes.
            if (SignInDialog.this.shouldDisableDim() && AppUtils.canShowUi()) {
               SignInDialog.this.findViewById(R.id.i).setVisibility(View.GONE);
            }

            SignInDialog.this.startEmailSignIn(null);
         }
      });
      this.findViewById(R.id.a0).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (SignInDialog.this.shouldDisableDim() && AppUtils.canShowUi()) {
               SignInDialog.this.findViewById(R.id.i).setVisibility(View.GONE);
            }
            // false selects the mail sign-up dialog rather than the phone and SMS flow.
            startAuthFlow(false);
         }
      });
      TextView tv = this.findViewById(R.id.a0);
      tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      boolean videoBackgroundEnabled = this.getContext().getResources().getBoolean(R.bool.b);
      final TextureVideoView video = this.findViewById(R.id.H0);
      if (video != null) {
         if (videoBackgroundEnabled) {
            video.setVideoSizeListener(new TextureVideoView.VideoSizeListener() {
               public void onVideoSizeChanged(TextureVideoView view, float x, float y) {
                  // Cues place the focus point by frame size and time; for an 1100x800 frame the
                  // first cue at time 0 is (500, 400), and for a 12000 ms video the second cue
                  // lands at 12000*160/1200 = 1600 ms at (366.7, 400).
                  video.addCue(0, new PointF(5.0F * x / 11.0F, y / 2.0F));
                  video.addCue((int)((float)(video.getDuration() * 160) / 1200.0F), new PointF(1.0F * x / 3.0F, y / 2.0F));

               }
            });
            video.startPlayback();
         } else {
            video.setVisibility(View.GONE);
         }
      }

      final TextView titleView = this.getTitleView();
      final TextView linkView = this.getLinkView();
      final Activity activity = this.getConnectClient().getActivity();
      linkView.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            ActivityHelper.startActivityOrToast(activity, connect.getHost().getLaunchIntent(), R.string.no_app_to_open_link);
         }
      });
      // Saved before any branch may recolor the status bar, so onDismiss can put it back.
      this.originalStatusBarColor = this.getStatusBarColor();
      LoginConfig host = this.getConnectClient().getHost();
      // Each branch sets the title and calls showType with a page from the host config or a fixed
      // SignInType; a value outside these branches, such as 1 or 2, skips showType and leaves
      // signInType null.
      if (signInType == 0) {
         titleView.setText(host.getFooterText());
         this.showType(host.getDefaultPage(), showHeader);
      } else if (signInType == 3) {
         titleView.setText(host.getBuildType());
         this.showType(host.getHomePage(), showHeader);
      } else if (signInType == 6) {
         titleView.setText(host.getTitleResId());
         this.showType(host.getFallbackPage(), showHeader);
      } else if (signInType == 4) {
         titleView.setText(host.getSubtitleResId());
         this.showType(host.getSecondaryPage(), showHeader);
      } else if (signInType == 5) {
         ViewUtils.hideView(this.getToolbar());
         ViewUtils.showView(this.getButtonsSeparator());
         ViewUtils.hideView(this.getSeparatorView());
         ViewUtils.hideView(this.getIconView());
         ViewUtils.hideView(this.getSubtitleView());
         ViewUtils.hideView(this.getTitleView());
         ViewUtils.hideView(this.getLinkView());
         ViewUtils.hideView(this.getCaptionView());
         this.enlargeBoldSpan();
         this.getCancelView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               SignInDialog.this.finishSignIn(false);
            }
         });

         if (this.getToolbar() != null) {
            ViewCompat.setElevation(this.getToolbar(), 0.0F);
            this.getToolbar().setTitle((CharSequence)null);
            final int color = ContextCompat.getColor(BaseApplication.getInstance(), R.color.sign_in_toolbar);
            this.getToolbar().setBackgroundColor(color);
         }

         // On compact screens the status bar is tinted to match; the color is saved again right
         // before it is changed.
         if (ToolbarDialog.isCompactWidth(BaseApplication.getInstance().getResources().getConfiguration().screenWidthDp)) {
            this.originalStatusBarColor = this.getStatusBarColor();
            this.applyStatusBarColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.c));
         }
      } else if (signInType == 7) {
         this.showType(SignInType.SUBSCRIPTION_KEY, showHeader);
         TextView subtitleView = this.getSubtitleView();
         subtitleView.setText(R.string.subscription_key_subtitle);
         ViewUtils.showView(subtitleView);
         titleView.setText(R.string.subscription_key_title);
      } else if (signInType == 8) {
         this.showType(SignInType.DRIVE, showHeader);
         titleView.setText(R.string.w0);
      } else if (signInType == 9) {
         // The welcome flag is cleared as soon as the page is built, and keepOpen is forced to
         // false, so a banner tap here never notifies listeners.
         connect.getHost().setWelcomePending(false);
         this.showType(SignInType.WELCOME_PREMIUM, false);
         this.getLogoView().getLayoutParams().height = DensityUtils.dpToPx(184.0F);
         this.getLogoView().requestLayout();
         ViewUtils.hideView(this.getIconView());
         TextView subtitle = new TextView(this.getActivity());
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         params.addRule(RelativeLayout.BELOW, this.getLogoView().getId());
         // Margins of 16, 8, 16 and 18 dp (left, top, right, bottom) are converted to pixels for
         // the current density.
         params.setMargins(DensityUtils.dpToPx(16.0F), DensityUtils.dpToPx(8.0F), DensityUtils.dpToPx(16.0F), DensityUtils.dpToPx(18.0F));
         subtitle.setLayoutParams(params);
         subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
         subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
         subtitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
         int[] attrs = new int[]{R.attr.signInPromoTextColor};
         // The promo text color comes from the theme attribute, falling back to 0 when it is
         // unset; the TypedArray is recycled right after the read.
         TypedArray ta = this.getContext().getTheme().obtainStyledAttributes(attrs);

         subtitle.setTextColor(ta.getColor(0, 0));
         ta.recycle();

         subtitle.setText(R.string.T0);
         this.getPromoContainer().addView(subtitle);
         LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         params1.setMargins(DensityUtils.dpToPx(25.0F), DensityUtils.dpToPx(14.0F), DensityUtils.dpToPx(25.0F), 0);
         titleView.setLayoutParams(params1);
         titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
         titleView.setText(this.buildPromoText(activity));
         // LinkMovementMethod is needed for the ClickableSpan from buildPromoText to receive taps.
         titleView.setMovementMethod(LinkMovementMethod.getInstance());
      } else if (signInType == 10) {
         titleView.setText(host.getMenuResId());
         this.showType(host.getHelpPage(), showHeader);
      } else if (signInType == 11) {
         titleView.setText(R.string.v0);
         this.showType(SignInType.BACK_UP_MEDIA, showHeader);
      }

      // Stale entered data is dropped unless a verification code is still valid, before the
      // credentials are submitted below.
      if (!isCodeValid()) {
         clearEnteredData();
      }
      TextView footerView = this.getFooterView();
      footerView.setText(this.buildTermsText(activity));
      footerView.setMovementMethod(LinkMovementMethod.getInstance());
      // Any later change to the scroll view's bounds triggers onLayoutChange, which re-runs
      // showType after a short delay.
      this.getScrollView().addOnLayoutChangeListener(this);

      submitCredentials(enteredEmail, enteredPassword, tokenProviderListener);
      Activity act = getActivity();
      // Pushes white to the activity's theme listener while the dialog is open; onDismiss calls
      // onReset to undo it.
      if (act instanceof ThemeColorListener) {
         ((ThemeColorListener)act).onColorChanged(Color.WHITE);
      }
   }

    /**
     * Sets the icon at the start side, which is the left in LTR layouts and the right in RTL,
     * using the drawable's own bounds.
     */
    private static void setStartIcon(Button button, @DrawableRes int drawableRes) {
      Drawable icon = AppCompatResources.getDrawable(button.getContext(), drawableRes);
      button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
   }

   @Nullable
   private ImageView getBannerView() {
      return (ImageView)this.findViewById(R.id.m0);
   }

   private View getCancelView() {
      return this.findViewById(R.id.r);
   }

   private View getButtonsSeparator() {
      return this.findViewById(R.id.f0);
   }

   private TextView getFooterView() {
      return (TextView)this.findViewById(R.id.i0);
   }

   private TextView getCaptionView() {
      return (TextView)this.findViewById(R.id.r0);
   }

   private TextView getSubtitleView() {
      return (TextView)this.findViewById(R.id.l0);
   }

   private ImageView getLogoView() {
      return (ImageView)this.findViewById(R.id.c);
   }

   private TextView getTitleView() {
      return (TextView)this.findViewById(R.id.q0);
   }

   private TextView getLinkView() {
      return (TextView)this.findViewById(R.id.p0);
   }

   private TextView getMessageView() {
      return (TextView)this.findViewById(R.id.g0);
   }

   private LinearLayout getPromoContainer() {
      return (LinearLayout)this.findViewById(R.id.c0);
   }

   private ImageView getIconView() {
      return (ImageView)this.findViewById(R.id.o0);
   }

   private View getSeparatorView() {
      return this.findViewById(R.id.d0);
   }

   /**
    * Content inflated into the parent's container; getLayoutResId supplies the outer dialog
    * layout.
    */
   protected int getContentLayoutId() {
      return R.layout.n;
   }

   @Override
   protected int getLayoutResId() {
      return R.layout.sign_in_dialog;
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      // A still-valid code resumes a pending flow: type 1 restarts the SMS check for the stored
      // phone, type 2 the phone sign-up; otherwise a pending friend invite is signed up with the
      // phone, or the email when no phone is entered.
      if (isCodeValid()) {
         int verificationType = getVerificationType();
         if (verificationType == 1) {
            signInWithStoredAccount();
         } else if (verificationType == 2){
            startAuthFlow(true);
         }
      } else if (!TextUtils.isEmpty(SignUpDialog.getFriendInviteId())) {
         String credential = getEnteredPhone();
         if (TextUtils.isEmpty(credential)) {
            credential = getEnteredEmail();
         }

         submitSignUp(this, credential, this.sourceId);
      }
   }

   private void signInWithStoredAccount() {
      NetworkActionHelper.executeIfConnected(this.getActivity(), new NetworkActionHelper.NetworkAction() {
         public void execute() throws Throwable {
            String phone = SignUpDialog.getEnteredPhone();
            // A number without a leading plus is given the entered country code, and the result is
            // stored back so the child dialogs see the full number.
            if (!phone.startsWith("+")) {
               phone = SignUpDialog.withCountryCode(SignUpDialog.getEnteredCountryCode(), phone);
            }

            SignUpDialog.setEnteredPhone(phone);
            // The forgot-password dialog is shown first, then the SMS dialog on top of it with
            // that dialog as its parent.
            ForgotPasswordDialog dialog = new ForgotPasswordDialog(SignInDialog.this.getConnectClient(), SignInDialog.this, SignInDialog.this.sourceId);
            AppUtils.showDialog(dialog);
            ForgotPasswordSmsDialog smsDialog = new ForgotPasswordSmsDialog(SignInDialog.this.getConnectClient(), dialog, SignInDialog.this.sourceId, phone);
            AppUtils.showDialog(smsDialog);
         }
      });
   }

   @Override
   public void onBackPressed() {
      // With a result listener, back counts as a notified skip; after that the activity is
      // finished if finishOnDismiss is set and nobody is logged in, or else the skip is reported
      // to the manager.
      super.onBackPressed();
      if (this.resultListener != null) {
         this.finishSignIn(true);
      }

      if (this.finishOnDismiss && !this.getConnectClient().isLoggedIn()) {
         try {
            this.getConnectClient().getActivity().finish();
         } catch (Exception e) {
            AssertHelper.logWarning(e);
         }
      } else {
         this.getConnectClient().notifyLoginSkipped();
      }
   }

   @Override
   public boolean handleBackRequest() {
      // With finishOnDismiss the request is refused, so the skip handling in onBackPressed decides
      // what happens.
      return this.finishOnDismiss ? false : super.handleBackRequest();
   }

   /**
    * notifyListener true means a user skip: with finishOnDismiss and a UI available, an error
    * dialog is shown and this dialog stays open; in every other case it is dismissed, and
    * listeners are told only when notifyListener is true.
    */
   private void finishSignIn(boolean notifyListener) {
      if (notifyListener && this.finishOnDismiss && AppUtils.canShowUi()) {
         this.showErrorDialog();
      } else {
         this.dismiss();
      }

      if (notifyListener && this.resultListener != null) {
         this.resultListener.onSkipped();
      }

      if (notifyListener) {
         this.getConnectClient().notifyLoginSkipped();
      }
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      if (this.originalStatusBarColor != 0) {
         this.applyStatusBarColor(this.originalStatusBarColor);
         this.originalStatusBarColor = 0;
      }
      Activity act = getActivity();
      if (act instanceof ThemeColorListener) {
         ((ThemeColorListener)act).onReset();
      }
      // Local restoration runs before the parent's dismiss handling.
      super.onDismiss(dialog);
   }

   /**
    * Returns 0 when there is no manager or activity, or below API 21, which also marks the color
    * as not saved.
    */
   private int getStatusBarColor() {
      ConnectManager connectManager = this.getConnectClient();
      if (connectManager == null) {
         return 0;
      } else {
         Activity activity = connectManager.getActivity();
         return Build.VERSION.SDK_INT >= 21 && activity != null ? ((activity.getWindow() != null ? activity.getWindow().getStatusBarColor() : null) != null ? activity.getWindow().getStatusBarColor() : 0) : 0;
      }
   }

   private void applyStatusBarColor(int statusBarColor) {
      ConnectManager connectManager = this.getConnectClient();
      if (connectManager == null) {
         return;
      }

      Activity activity = connectManager.getActivity();
      if (Build.VERSION.SDK_INT >= 21 && activity != null && activity.getWindow() != null) {
         activity.getWindow().setStatusBarColor(statusBarColor);
      }
   }

   /**
    * A null type only records the state; otherwise the icon and toolbar are hidden, the separator
    * is shown, the link view follows type.isVisible(), and the logo is tinted with the type's
    * drawable.
    */
   private void showType(@Nullable SignInType type, boolean divider) {
      this.signInType = type;
      this.keepOpen = divider;
      if (type != null) {
         ViewUtils.hideView(this.getIconView());
         ViewUtils.hideView(this.getToolbar());
         ViewUtils.showView(this.getSeparatorView());
         if (type != null && type.isVisible()) {
            ViewUtils.showView(this.getLinkView());
         } else {
            ViewUtils.hideView(this.getLinkView());
         }

         if (this.getBannerView() != null) {
            this.getBannerView().setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  // divider is captured from this call, so a banner tap notifies listeners only
                  // when showType was called with true.
                  SignInDialog.this.finishSignIn(divider);
               }
            });
         }

         if (type != null && this.getLogoView() != null) {
            ViewUtils.setTintedImage(this.getLogoView(), type.getDrawableRes(), 0);
         }
      }
   }

   /**
    * Enlarges the first bold or bold-italic span (style 1 or 3) of the message to 24sp, keeping
    * its range and flags; text that is not a SpannedString, or that has no such span, is left
    * unchanged, and any exception is swallowed.
    */
   private void enlargeBoldSpan() {
      try {
         TextView tv = this.getMessageView();
         if (tv != null) {
            Spanned spanned = (Spanned)tv.getText();
            SpannableString ss = null;
            if (spanned instanceof SpannedString) {
               SpannedString spannedString = ((SpannedString)spanned);
               int len = spannedString.length();
               int start = -1;
               int end = 0;
               int flags = 0;
               Object[] spans = spannedString.getSpans(0, len, Object.class);
               if (spans != null) {
                  Object[] spanArray = spans;
                  int spanCount = spans.length;

                  for(int index = 0; index < spanCount; ++index) {
                     Object span = spanArray[index];
                     if (span instanceof StyleSpan) {
                        StyleSpan styleSpan = (StyleSpan)span;
                        if (styleSpan.getStyle() == 1 || styleSpan.getStyle() == 3) {
                           start = spannedString.getSpanStart(span);
                           end = spannedString.getSpanEnd(span);
                           flags = spannedString.getSpanFlags(span);
                           // Only the first matching span is used.
                           break;
                        }
                     }
                  }

                  if (start >= 0 && end <= len) {
                     // A SpannableString copy is needed because a SpannedString cannot take new
                     // spans.
                     ss = new SpannableString(spanned);
                     int size = DensityUtils.spToPx(24);
                     ss.setSpan(new AbsoluteSizeSpan(size), start, end, flags);
                     tv.setText((CharSequence)ss);
                  }

               }
            }
         }
      } catch (Throwable th) {
      }

   }

   private void onDialogDismissed(DialogInterface dialog) {
      if (this.shouldDisableDim() && AppUtils.canShowUi()) {
         this.findViewById(R.id.i).setVisibility(View.VISIBLE);
      }

   }

   /**
    * Inserts the localized link text as an anchor into the terms message, lets Html.fromHtml turn
    * it into a ClickableSpan, then replaces every such span over the same range with one that
    * opens the host's settings intent.
    */
   private Spanned buildTermsText(final Activity activity) {
      String suffix = BaseApplication.getInstance().getString(R.string.terms_link);
      String url = "<a href=\"#\">" + suffix + "<a/>";
      String annotated = BaseApplication.getInstance().getString(R.string.terms_message, url);
      Spannable content = new SpannableString(Html.fromHtml(annotated));
      ClickableSpan[] spans = content.getSpans(0, content.length(), ClickableSpan.class);
      ClickableSpan[] spanArray = spans;
      int spanCount = spans.length;

      // Replace the placeholder link with one that opens the configured page
      for(int index = 0; index < spanCount; ++index) {
         final ClickableSpan span = spanArray[index];
         int start = content.getSpanStart(span);
         int end = content.getSpanEnd(span);
         content.removeSpan(span);
         // Flags 0 are used for the new span in place of the original span's flags.
         content.setSpan(new ClickableSpan() {
            public void onClick(View view) {
               ActivityHelper.startActivityOrToast(activity, SignInDialog.this.connectClient.getHost().getSettingsIntent(), R.string.no_app_to_open_link);
            }
         }, start, end, 0);
      }

      return content;
   }

   /**
    * The storage size is formatted in English so the digits stay ASCII, e.g. a size of 5 gives "5
    * " followed by the R.string.G text; this, the app name and the anchor fill the promo message,
    * whose link opens the help intent.
    */
   private Spanned buildPromoText(final Activity activity) {
      String suffix = BaseApplication.getInstance().getString(R.string.storage_promo_link);
      String url = "<a href=\"#\">" + suffix + "<a/>";
      int size = this.connectClient.getHost().getStorageSize();
      String formatedSize = String.format(Locale.ENGLISH, "%s %s", new Object[]{String.valueOf(size), BaseApplication.getInstance().getString(R.string.G)});
      String annotated = BaseApplication.getInstance().getString(R.string.storage_promo_message, new Object[]{formatedSize, BaseApplication.getInstance().getString(R.string.app_name), url});
      Spannable content = new SpannableString(Html.fromHtml(annotated));
      ClickableSpan[] spans = content.getSpans(0, content.length(), ClickableSpan.class);
      ClickableSpan[] spanArray = spans;
      int spanCount = spans.length;

      // Each ClickableSpan from Html.fromHtml is swapped for one that opens the help intent, over
      // the same start and end.
      for(int index = 0; index < spanCount; ++index) {
         final ClickableSpan span = spanArray[index];
         int start = content.getSpanStart(span);
         int end = content.getSpanEnd(span);
         content.removeSpan(span);
         content.setSpan(new ClickableSpan() {
            public void onClick(View view) {
               ActivityHelper.startActivityOrToast(activity, SignInDialog.this.connectClient.getHost().getHelpIntent(), R.string.no_app_to_open_link);
            }
         }, start, end, 0);
      }

      return content;
   }

   /**
    * Asks the manager to connect with the given provider, reporting to a SignInCallback; if
    * isConnected is false afterwards, all four provider buttons are re-enabled so the one disabled
    * by the click can be tapped again.
    */
   private void signInWith(final long providerId) {
      NetworkActionHelper.executeIfConnected(this.getActivity(), new NetworkActionHelper.NetworkAction() {
         public void execute() throws Throwable {
            SignInDialog.this.getConnectClient().requestConnect(providerId, SignInDialog.this.new SignInCallback());
         }
      });
      if (!NetworkActionHelper.isConnected()) {
         this.facebookButton.setEnabled(true);
         this.googleButton.setEnabled(true);
         this.mailButton.setEnabled(true);
         this.dropboxButton.setEnabled(true);
      }

   }

   /**
    * Handles the provider connect result: nothing happens once the hosting activity is destroyed;
    * on a true value the dialog is dismissed if still showing, and in every non-destroyed case the
    * four provider buttons are re-enabled.
    */
   public class SignInCallback implements ResultListener<Boolean> {
      @Override
      public boolean isDone() {
         // Always reports done.
         return true;
      }

      @Override
      public void onResult(ApiResult<Boolean> result) {
         // Assumes the context's activity is a SecureActivity; the cast fails for any other
         // activity.
         if (!((SecureActivity) ViewUtils.getActivity(getContext())).isDestroyed()) {
            Boolean loggedIn = (Boolean)result.getValue();
            if (loggedIn != null) {
               if (loggedIn) {
                  if (isShowing()) {
                     dismiss();
                  }
               } else {
                  ApiException exception = result.getError();
                  if (exception != null) {
                     exception.getApiErrorCode();
                  }
               }
            }

            facebookButton.setEnabled(true);
            googleButton.setEnabled(true);
            mailButton.setEnabled(true);
            dropboxButton.setEnabled(true);
         }
      }

      public String getSourceId() {
         return SignInDialog.this.sourceId;
      }
   }

   /**
    * false opens the mail sign-up dialog with dismissListener; true opens the phone sign-up dialog
    * and, on top of it, the SMS verification for the entered number prefixed with its country
    * code.
    */
   private void startAuthFlow(final boolean useSecurityCode) {
      NetworkActionHelper.executeIfConnected(this.getActivity(), new NetworkActionHelper.NetworkAction() {
         public void execute() throws Throwable {
            if (!useSecurityCode) {
               SignUpWithMailDialog dialog = new SignUpWithMailDialog(SignInDialog.this.getConnectClient(), SignInDialog.this, SignInDialog.this.sourceId, false, SignInDialog.this.dismissListener);
               AppUtils.showDialog(dialog);
            } else {
               SignUpWithPhoneDialog task = new SignUpWithPhoneDialog(getConnectClient(), SignInDialog.this, sourceId, false);
               AppUtils.showDialog(task);
               String phoneNumber = SignUpDialog.withCountryCode(getEnteredCountryCode(), getEnteredPhone());
               VerificationSmsDialog verifyTask = new VerificationSmsDialog(getConnectClient(), task, sourceId, R.string.K0, phoneNumber);
               AppUtils.showDialog(verifyTask);
            }
         }
      });
   }

   /**
    * Opens the custom sign-in dialog with the given address, which may be null as from the
    * password button, and with dismissListener so the dim view comes back when it closes.
    */
   public void startEmailSignIn(final String address) {
      NetworkActionHelper.executeIfConnected(this.getActivity(), new NetworkActionHelper.NetworkAction() {
         public void execute() throws Throwable {
            CustomSignInDialog dialog = new CustomSignInDialog(SignInDialog.this.getConnectClient(), SignInDialog.this, SignInDialog.this.sourceId, address, SignInDialog.this.dismissListener);
            AppUtils.showDialog(dialog);
         }
      });
   }

   @Override
   public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // Debounces layout passes: each change cancels the pending refresh and reschedules it 50 ms
      // later, so a burst of changes within 50 ms runs showType once.
      if (top != oldTop || left != oldLeft || right != oldRight || bottom != oldBottom) {
         BaseApplication.mainHandler.removeCallbacks(this.refreshRunnable);
         BaseApplication.mainHandler.postDelayed(this.refreshRunnable, 50L);
      }

   }

   @Override
   public void setOnDismissListener(@Nullable final DialogInterface.OnDismissListener listener) {
      // Wraps any listener so this dialog's onDismiss always runs first, with the status bar and
      // theme restore; a null listener still installs the wrapper.
      super.setOnDismissListener(new DialogInterface.OnDismissListener() {
         public void onDismiss(DialogInterface dialog) {
            SignInDialog.this.onDismiss(dialog);
            if (listener != null) {
               listener.onDismiss(dialog);
            }
         }
      });
   }

   /**
    * Shown in place of a dismiss when a skip must not close the dialog; its only button just
    * closes the alert.
    */
   private void showErrorDialog() {
      int style = ResourceIdUtils.resolveResourceId(this.getContext(), R.attr.c);
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), style);
      builder.setTitle(R.string.sign_in_error_title);
      builder.setMessage(this.getContext().getString(R.string.sign_in_error_message, this.getContext().getString(R.string.app_name)));
      builder.setNegativeButton(R.string.sign_in_error_close, null);
      AlertDialog dialog = builder.create();
      AppUtils.showDialog(dialog);
   }
}
