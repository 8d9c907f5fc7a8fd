/*
 * Base for toolbar dialogs that sizes its window from the screen width. On wide screens the window
 * is centred at 548dp wide, and 580dp tall or full height in landscape. On compact screens it
 * spans the host activity's content width at full height. Sizing is applied once in the
 * constructor and again, posted to the root view, whenever the root reports a configuration change
 * or the content view's width changes. An optional NavigationState turns the toolbar's close
 * button into a back step, and back presses then need confirmation. Static helpers build alert
 * dialogs and return null when showing fails.
 */
package account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.ResourceIdUtils;
import com.fenlerel.office.ui.ConfigurationHandlingLinearLayout;

public class ToolbarDialog extends AppCompatDialog implements DialogInterface.OnDismissListener {
   protected Toolbar toolbar;
   /**
    * The view with id h inside the inflated root; it is null if the layout lacks it.
    */
   private final ViewGroup container;
   /**
    * Added to the activity content view in the constructor and removed in dismiss.
    */
   private final View.OnLayoutChangeListener layoutListener;
   /**
    * Null when no back step is active; while set, back presses and the toolbar arrow go through
    * its actions.
    */
   private NavigationState navigation;
   /**
    * Default toolbar title, restored by clearNavigation.
    */
   private String title;
   /**
    * The host activity's content view; its width sets the compact window width.
    */
   private final View contentView;
   /**
    * Set to 0.6 in the constructor before the first layout pass; later relayouts read whatever
    * value it holds then.
    */
   protected float dimAmount;

   public ToolbarDialog(Context context, int title, boolean showKeyboard) {
      this(context, context.getString(title), showKeyboard);
   }

   private void applyWindowLayout(ViewGroup root) {
      Context context = this.getContext();
      Configuration configuration = context.getResources().getConfiguration();
      Resources resources = context.getResources();
      DisplayMetrics displayMetrics = resources.getDisplayMetrics();
      float density = displayMetrics.density;
      int height;
      int width;
      // Example: screenWidthDp 800 with density 2 is not compact, so the window is centred at
      // 1096px wide and, in portrait, 1160px tall.
      if (!isCompactWidth(configuration.screenWidthDp)) {
         this.getWindow().setGravity(Gravity.CENTER);
         if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = Math.round(548.0F * density);
            height = ViewGroup.LayoutParams.MATCH_PARENT;
         } else {
            width = Math.round(548.0F * density);
            height = Math.round(580.0F * density);
         }

         this.getWindow().setLayout(width, height);
         this.getWindow().setDimAmount(this.dimAmount);
         this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
         util.AppUtils.configureWindow(this.getWindow());
      } else {
         this.getWindow().setGravity(Gravity.START);
         int insetsWidth = 0;
         // Only on API 23 and up, and only when the window visibility check passes, are the left
         // and right system insets taken off the width.
         if (Build.VERSION.SDK_INT >= 23 && (this.contentView.getWindowVisibility() & 2048) == 2048) {
            WindowInsets windowInsets = this.contentView.getRootWindowInsets();
            if (windowInsets != null) {
               insetsWidth += windowInsets.getSystemWindowInsetRight() + windowInsets.getSystemWindowInsetLeft();
            }
         }

         // Capped at the display width. Example: content 1080px, insets 48+0, display 1080px gives
         // min(1032, 1080) = 1032.
         width = Math.min(this.contentView.getWidth() - insetsWidth, root.getContext().getResources().getDisplayMetrics().widthPixels);
         this.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
         height = ViewGroup.LayoutParams.MATCH_PARENT;
         util.AppUtils.configureWindow(this.getWindow());
         // shouldDisableDim returns true here, so compact windows have no dim unless a subclass
         // overrides it.
         if (this.shouldDisableDim()) {
            this.getWindow().setDimAmount(0.0F);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
         } else {
            this.getWindow().setDimAmount(this.dimAmount);
         }
      }

      // Only this root type is resized; the existing params are cast to FrameLayout.LayoutParams,
      // and new ones are created when none are set.
      if (root instanceof ConfigurationHandlingLinearLayout) {
         FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)root.getLayoutParams();
         if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
         } else {
            lp.width = width;
            lp.height = height;
         }

         lp.gravity = 17;
         root.setLayoutParams(lp);
      }

   }

   @Nullable
   public static Dialog showDialog(Context context, int titleId, int messageId, int positiveId, Runnable okAction, int negativeId) {
      return showMessageDialog(context, titleId, context.getString(messageId), positiveId, okAction, negativeId);
   }

   @Nullable
   public static Dialog showMessageDialog(Context context, int titleId, String message, int positiveId, Runnable positiveAction, int negativeId) {
      // A neutral id of 0 means no neutral button is added.
      return buildDialog(context, titleId, message, positiveId, positiveAction, 0, null, context.getString(negativeId));
   }

   @Nullable
   public static Dialog showTwoButtonDialog(Context context, int titleId, String message, int positiveId, Runnable positiveAction, int neutralId, Runnable neutralAction, int negativeId) {
      return buildDialog(context, titleId, message, positiveId, positiveAction, neutralId, neutralAction, context.getString(negativeId));
   }

   @Nullable
   private static Dialog buildDialog(Context context, int titleId, String message, int positiveId, Runnable positiveAction, int neutralId, Runnable neutralAction, String negativeText) {
      // An id of 0 gives null text, which suppresses that button further on.
      String positiveText = positiveId == 0 ? null : context.getString(positiveId);
      String neutralText = neutralId == 0 ? null : context.getString(neutralId);
      return createAlertDialog(context, titleId, message, positiveText, positiveAction, neutralText, neutralAction, negativeText);
   }

   @Nullable
   private static Dialog createAlertDialog(Context context, int titleId, String message, String positiveText, final Runnable positiveAction, String neutralText, final Runnable neutralAction, String negativeText) {
      int alertTheme = ResourceIdUtils.resolveResourceId(context, R.attr.c);
      AlertDialog.Builder builder = new AlertDialog.Builder(context, alertTheme);
      if (titleId != 0) {
         builder.setTitle(titleId);
      }

      builder.setMessage(message);
      // The negative button is always added; with a null listener it only closes the dialog.
      builder.setNegativeButton(negativeText, null);
      // A button needs both its text and its action; if either is null it is left out.
      if (positiveText != null && positiveAction != null) {
         builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               positiveAction.run();
            }
         });
      }

      if (neutralText != null && neutralAction != null) {
         builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               neutralAction.run();
            }
         });
      }

      Dialog dialog = null;

      // Any Throwable from show is swallowed and null is returned, so callers must handle null.
      try {
         dialog = builder.show();
      } catch (Throwable e) {
         // a dialog that cannot be shown yields null
      }

      return dialog;
   }

   @Override
   public void dismiss() {
      // Detaching the listener stops width changes from posting relayouts for a dismissed dialog.
      this.contentView.removeOnLayoutChangeListener(this.layoutListener);
      super.dismiss();
   }

   public void onConfirmedBack() {
      if (this.navigation != null) {
         // The cancel action is read before clearNavigation nulls the state; nothing happens when
         // no navigation is set.
         Runnable cancelAction = ToolbarDialog.NavigationState.getCancelAction(this.navigation);
         this.clearNavigation();
         cancelAction.run();
      }

   }

   public ViewGroup getContainer() {
      return this.container;
   }

   protected int getLayoutResId() {
      return R.layout.t;
   }

   public Toolbar getToolbar() {
      return this.toolbar;
   }

   protected void onNavigateBack() {
      // Wired to the toolbar only by setNavigation, and clearNavigation replaces that listener, so
      // navigation is set when this runs. The action is read before the state is cleared.
      Runnable run = ToolbarDialog.NavigationState.getBackAction(this.navigation);
      this.clearNavigation();
      run.run();
   }

   @Override
   public void onBackPressed() {
      // While navigation is active, a confirmation is shown instead of the default cancel.
      if (!this.handleBackRequest()) {
         super.onBackPressed();
      }

   }

   /**
    * Registered as this dialog's own dismiss listener in the constructor; it does nothing here, so
    * subclasses can override it.
    */
   @Override
   public void onDismiss(DialogInterface dialog) {
   }

   protected ScrollView getScrollView() {
      return (ScrollView)this.findViewById(R.id.R);
   }

   public void setToolbarMenu(int menuRes, Toolbar.OnMenuItemClickListener listener) {
      this.toolbar.inflateMenu(menuRes);
      this.toolbar.setOnMenuItemClickListener(listener);
   }

   public void setNavigation(int title, int message, int ok, Runnable backAction, Runnable cancelAction) {
      // Replaces any earlier state. The toolbar arrow then runs onNavigateBack instead of
      // cancelling the dialog.
      this.navigation = new NavigationState(title, backAction, cancelAction, message, ok);
      this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ToolbarDialog.this.onNavigateBack();
         }
      });
      Drawable icon = AppCompatResources.getDrawable(this.getContext(), R.drawable.e);
      int iconColor = ContextCompat.getColor(this.getContext(), R.color.toolbar_icon_tint);
      // mutate keeps the tint from changing other users of the same drawable.
      icon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      this.toolbar.setNavigationIcon(icon);
      this.toolbar.setTitle(ToolbarDialog.NavigationState.getTitleRes(this.navigation));
   }

   public void clearNavigation() {
      // Restores the defaults: the arrow cancels the dialog, the default icon and title come back,
      // the state is dropped and the soft keyboard is hidden.
      this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ToolbarDialog.this.cancel();
         }
      });
      this.toolbar.setNavigationIcon(R.drawable.a);
      this.toolbar.setTitle(this.title);
      this.navigation = null;
      InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService("input_method");
      imm.hideSoftInputFromWindow(this.toolbar.getWindowToken(), 0);
   }

   /**
    * Returns true when the back press is consumed. A title of 0 gives the confirmation no title;
    * confirming runs the cancel action, and the cancel button only closes the confirmation.
    */
   public boolean handleBackRequest() {
      if (this.navigation != null) {
         Runnable run = new Runnable() {
            @Override
            public void run() {
               ToolbarDialog.this.onConfirmedBack();
            }
         };
         showDialog(this.getContext(), 0, ToolbarDialog.NavigationState.getMessageRes(this.navigation), ToolbarDialog.NavigationState.getButtonRes(this.navigation), run, R.string.cancel);
         return true;
      } else {
         return false;
      }
   }

   public ToolbarDialog(Context context, String title, boolean showKeyboard) {
      super(context, ResourceIdUtils.resolveResourceId(context, R.attr.f));
      // The context must be an Activity, since it is cast to one to find the content view.
      this.contentView = ((Activity)context).findViewById(android.R.id.content);
      this.title = title;
      this.setCanceledOnTouchOutside(false);
      final ViewGroup root = (ViewGroup)this.getLayoutInflater().inflate(this.getLayoutResId(), null);
      super.setContentView(root);
      // Configuration changes post a relayout to the root's queue rather than sizing at once.
      if (root instanceof ConfigurationHandlingLinearLayout) {
         ((ConfigurationHandlingLinearLayout)root).setOnConfigurationChangedListener(new ConfigurationHandlingLinearLayout.ConfigurationChangeListener(this.getContext(), new Runnable() {
            @Override
            public void run() {
               root.post(() -> {
                  ToolbarDialog.relayout(ToolbarDialog.this, root);
               });
            }
         }));
      }

      this.layoutListener = new View.OnLayoutChangeListener() {
         @Override
         public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only width changes trigger relayout. Example: bounds going from 0..1920 to 0..1080
            // wide do, while a change in height alone does not.
            if (right - left != oldRight - oldLeft) {
               root.post(() -> {
                  ToolbarDialog.relayout(ToolbarDialog.this, root);
               });
            }

         }
      };
      this.contentView.addOnLayoutChangeListener(this.layoutListener);
      this.toolbar = root.findViewById(R.id.y0);
      if (this.toolbar != null) {
         this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ToolbarDialog.this.cancel();
            }
         });
         this.toolbar.setNavigationIcon(R.drawable.a);
         this.toolbar.setTitle(title);
      }

      this.container = root.findViewById(R.id.h);
      // Set before applyWindowLayout so the first pass dims at 0.6.
      this.dimAmount = 0.6F;
      this.applyWindowLayout(root);
      if (showKeyboard) {
         this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      }

      this.setOnDismissListener(this);
   }

   /**
    * Static bridge that lets the posted lambdas call the private applyWindowLayout.
    */
   static void relayout(ToolbarDialog dlg, ViewGroup root) {
      dlg.applyWindowLayout(root);
   }

   public static boolean isCompactWidth(int screenWidthDp) {
      // Example: 600 is compact; 720 and above are not.
      return screenWidthDp < 720;
   }

   public boolean shouldDisableDim() {
      return true;
   }

   /**
    * Holds the state of one back step: title, back and cancel actions, and the confirmation's
    * message and button resources. It is read only through the static accessors.
    */
   private class NavigationState {
      private int titleRes;
      private Runnable backAction;
      private Runnable cancelAction;
      private int messageRes;
      private int buttonRes;

      private NavigationState(int title, Runnable backAction, Runnable cancel, int message, int button) {
         this.titleRes = title;
         this.backAction = backAction;
         this.cancelAction = cancel;
         this.messageRes = message;
         this.buttonRes = button;
      }

      static int getButtonRes(NavigationState n) {
         return n.buttonRes;
      }

      static int getMessageRes(NavigationState n) {
         return n.messageRes;
      }

      static Runnable getCancelAction(NavigationState n) {
         return n.cancelAction;
      }

      static Runnable getBackAction(NavigationState n) {
         return n.backAction;
      }

      static int getTitleRes(NavigationState n) {
         return n.titleRes;
      }
   }
}
