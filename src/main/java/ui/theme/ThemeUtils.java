/*
 * Builds themed backgrounds, icons and colours from an Activity's current theme. Most getters pass
 * one theme attribute to resolveThemeDrawable or resolveThemeColor, which resolve the attribute to
 * a resource id and load that resource. Others combine rounded GradientDrawables into pressed,
 * selected or enabled StateListDrawables, or wrap them in a RippleDrawable through RippleHelper.
 * Button backgrounds, button text colours and icons read fixed resources directly. The two resolve
 * helpers return null or 0 for a null activity, while the fixed-resource getters dereference the
 * activity.
 */
package ui.theme;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;

import app.device2.DensityUtils;

import com.fenlerel.ixbeto.viewer.R;

import app.ui.ThemeActivity;

public class ThemeUtils {
   /**
    * Wraps content in a RippleDrawable whose mask is a rounded rectangle filled with the given
    * colour, so the ripple is confined to that shape.
    */
   public static class RippleHelper {
      // Rounded mask limiting the ripple to the drawable's corners
      private static Drawable createTintShape(int backgroundColor) {
         // The eight outer radii are x/y pairs for the four corners, given in pixels rather than
         // dp; null inset and inner radii make the shape a solid rounded rectangle.
         RoundRectShape newMask = new RoundRectShape(new float[]{3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F, 3.0F}, (RectF)null, (float[])null);
         ShapeDrawable shapeDrawable = new ShapeDrawable(newMask);
         shapeDrawable.getPaint().setColor(backgroundColor);
         return shapeDrawable;
      }

      public static Drawable withRipple(int backgroundColor, Drawable content) {
         // The ripple colour is a fixed ARGB int rather than a theme value; only the mask uses
         // backgroundColor.
         return new RippleDrawable(ColorStateList.valueOf(-3355444), content, createTintShape(backgroundColor));
      }
   }

   /**
    * Serves the getRippleDrawable getters: a 2dp rounded fill in the theme colour, wrapped with a
    * ripple through RippleHelper.
    */
   public static Drawable createRippleRoundedDrawable(Activity activity, int colorAttr) {
      return RippleHelper.withRipple(colorAttr, createRoundedGradientDrawable(activity, colorAttr, 2));
   }

   /**
    * With a null activity the result is a bare GradientDrawable with no radius or colour, never
    * null.
    */
   public static Drawable createRoundedGradientDrawable(Activity activity, int themeColorAttr, int cornerRadiusDp) {
      GradientDrawable gradientDrawable = new GradientDrawable();
      if (activity != null) {
         // cornerRadiusDp is converted by DensityUtils.dpToPx, and createRippleRoundedDrawable
         // passes 2.
         gradientDrawable.setCornerRadius(DensityUtils.dpToPx(cornerRadiusDp));
         gradientDrawable.setColor(resolveThemeColor(activity, themeColorAttr));
      }

      return gradientDrawable;
   }

   /**
    * Unlike createRoundedGradientDrawable, a null activity yields null here, so callers that may
    * pass null must check the result.
    */
   public static StateListDrawable createPressedStateDrawable(Activity activity, int normalColorAttr, int pressedColorAttr, int cornerRadiusDp) {
      StateListDrawable stateListDrawable = null;
      if (activity != null) {
         GradientDrawable normalDrawable = new GradientDrawable();
         GradientDrawable pressedDrawable = new GradientDrawable();
         normalDrawable.setCornerRadius(DensityUtils.dpToPx(cornerRadiusDp));
         pressedDrawable.setCornerRadius(DensityUtils.dpToPx(cornerRadiusDp));
         normalDrawable.setColor(resolveThemeColor(activity, normalColorAttr));
         pressedDrawable.setColor(resolveThemeColor(activity, pressedColorAttr));
         stateListDrawable = new StateListDrawable();
         // Order matters: a StateListDrawable uses the first entry whose state set matches, and
         // the empty set added last matches every state, so adding it first would hide the pressed
         // look.
         stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
         stateListDrawable.addState(new int[0], normalDrawable);
      }

      return stateListDrawable;
   }

   /**
    * Each getter from here to getColorZ hands one theme attribute to resolveThemeDrawable or
    * resolveThemeColor and inherits that method's null-activity result.
    */
   public static Drawable getDrawableA(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.a);
   }

   public static Drawable getDrawableB(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.b);
   }

   /**
    * Builds a rounded ripple background coloured from this attribute instead of loading a drawable
    * from it.
    */
   public static Drawable getRippleDrawableB(Activity activity) {
      return createRippleRoundedDrawable(activity, R.attr.B);
   }

   public static Drawable getDrawableC(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.c);
   }

   public static Drawable getDrawableD(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.d);
   }

   public static Drawable getDrawableE(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.e);
   }

   public static Drawable getDrawableF(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.f);
   }

   public static int getColorC(Activity activity) {
      return resolveThemeColor(activity, R.attr.C);
   }

   /**
    * Resolves the same attribute as getColorT, so for the same activity both return the same
    * colour.
    */
   public static int getSecondaryColorT(Activity activity) {
      return resolveThemeColor(activity, R.attr.t);
   }

   public static Drawable getDrawableK0(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.k0);
   }

   public static Drawable getDrawableL0(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.l0);
   }

   public static Drawable getDrawableM0(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.m0);
   }

   public static Drawable getDrawableN(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.N);
   }

   public static Drawable getDrawableN0(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.n0);
   }

   public static Drawable getDrawableO0(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.o0);
   }

   public static int getColorH(Activity activity) {
      return resolveThemeColor(activity, R.attr.h);
   }

   public static int getColorE(Activity activity) {
      return resolveThemeColor(activity, R.attr.E);
   }

   public static int getColorI(Activity activity) {
      return resolveThemeColor(activity, R.attr.i);
   }

   public static int getColorP(Activity activity) {
      return resolveThemeColor(activity, R.attr.p);
   }

   public static int getColorQ(Activity activity) {
      return resolveThemeColor(activity, R.attr.q);
   }

   public static int getColorT(Activity activity) {
      return resolveThemeColor(activity, R.attr.t);
   }

   public static int getColorW(Activity activity) {
      return resolveThemeColor(activity, R.attr.w);
   }

   public static int getColorZ(Activity activity) {
      return resolveThemeColor(activity, R.attr.z);
   }

   /**
    * Returns the raw data word of the resolved attribute instead of loading a resource, so it
    * suits values stored inline, such as integers, flags or colour literals; it returns 0 for a
    * null activity.
    */
   public static int getThemeDataM(Activity activity) {
      int themeData = 0;
      if (activity != null) {
         TypedValue localTypedValue = new TypedValue();
         Resources.Theme theme = activity.getTheme();
         theme.resolveAttribute(R.attr.M, localTypedValue, true);
         themeData = localTypedValue.data;
      }

      return themeData;
   }

   /**
    * The same inline-data lookup as getThemeDataM, for a different attribute.
    */
   public static int getThemeDataG(Activity activity) {
      int themeData = 0;
      if (activity != null) {
         TypedValue localTypedValue = new TypedValue();
         Resources.Theme theme = activity.getTheme();
         theme.resolveAttribute(R.attr.g, localTypedValue, true);
         themeData = localTypedValue.data;
      }

      return themeData;
   }

   /**
    * With resolveRefs set to true, resolveAttribute follows attribute references to the final
    * resource, whose id is then loaded; a null activity gives null. A theme without the attribute
    * leaves resourceId at 0, and getDrawable(0) throws Resources.NotFoundException.
    */
   public static Drawable resolveThemeDrawable(Activity activity, int themeDrawableAttrId) {
      Drawable drawable = null;
      if (activity != null) {
         TypedValue typedValue = new TypedValue();
         Resources.Theme theme = activity.getTheme();
         theme.resolveAttribute(themeDrawableAttrId, typedValue, true);
         int drawableResId = typedValue.resourceId;
         Resources resources = activity.getResources();
         drawable = resources.getDrawable(drawableResId);
      }

      return drawable;
   }

   /**
    * The same lookup as resolveThemeDrawable, but it loads a colour. For an attribute that points
    * at a colour state list, such as textColorPrimary, Resources.getColor returns the list's
    * default colour. A null activity gives 0, which as ARGB is fully transparent.
    */
   private static int resolveThemeColor(Activity activity, int themeColorAttrId) {
      int color = 0;
      if (activity != null) {
         TypedValue typedValue = new TypedValue();
         Resources.Theme theme = activity.getTheme();
         theme.resolveAttribute(themeColorAttrId, typedValue, true);
         int colorResId = typedValue.resourceId;
         Resources resources = activity.getResources();
         color = resources.getColor(colorResId);
      }

      return color;
   }

   /**
    * Maps a type code to a pair of theme drawables, with the selected one listed first so the
    * empty catch-all state cannot shadow it. A code that is not listed, such as 103, returns a
    * StateListDrawable with no states, and 502 and 504 share the same pair.
    */
   public static StateListDrawable getStateDrawableForType(Activity activity, int type) {
      StateListDrawable states = new StateListDrawable();
      switch (type) {
         case 100:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.Z));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.Y));
            break;
         case 101:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.R));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.Q));
            break;
         case 102:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.h0));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.g0));
            break;
         case 104:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.V));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.U));
            break;
         case 201:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.d0));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.c0));
            break;
         case 202:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.T));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.S));
            break;
         case 301:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.j0));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.i0));
            break;
         case 402:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.b0));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.a0));
            break;
         case 501:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.f0));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.e0));
            break;
         case 502:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.X));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.W));
            break;
         case 503:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.P));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.O));
            break;
         case 504:
            states.addState(new int[]{android.R.attr.state_selected}, resolveThemeDrawable(activity, R.attr.X));
            states.addState(new int[0], resolveThemeDrawable(activity, R.attr.W));
      }

      return states;
   }

   public static StateListDrawable getStateDrawableHI(Activity activity) {
      return createStateDrawableCorner0(activity, R.attr.H, R.attr.I);
   }

   /**
    * A square-cornered pressed/normal pair; like createPressedStateDrawable, it returns null for a
    * null activity.
    */
   public static StateListDrawable createStateDrawableCorner0(Activity activity, int normalColorAttr, int pressedColorAttr) {
      return createPressedStateDrawable(activity, normalColorAttr, pressedColorAttr, 0);
   }

   public static StateListDrawable getStateDrawableLM(Activity activity) {
      return createStateDrawableCorner5(activity, R.attr.l, R.attr.m);
   }

   public static StateListDrawable getStateDrawableNO(Activity activity) {
      return createStateDrawableCorner5(activity, R.attr.n, R.attr.o);
   }

   /**
    * The enabled drawable is listed first, so any other state, which here means disabled, falls to
    * the second.
    */
   public static StateListDrawable getSwitchStateDrawable(Activity activity) {
      StateListDrawable states = new StateListDrawable();
      states.addState(new int[]{android.R.attr.state_enabled}, resolveThemeDrawable(activity, R.attr.p0));
      states.addState(new int[0], resolveThemeDrawable(activity, R.attr.q0));
      return states;
   }

   /**
    * Uses the same enabled-first layout as getSwitchStateDrawable with a different pair of
    * attributes.
    */
   public static StateListDrawable getThemeDataAltUnused(Activity activity) {
      StateListDrawable states = new StateListDrawable();
      states.addState(new int[]{android.R.attr.state_enabled}, resolveThemeDrawable(activity, R.attr.r0));
      states.addState(new int[0], resolveThemeDrawable(activity, R.attr.s0));
      return states;
   }

   /**
    * The 5dp rounded variant of createStateDrawableCorner0.
    */
   public static StateListDrawable createStateDrawableCorner5(Activity activity, int normalColorAttr, int pressedColorAttr) {
      return createPressedStateDrawable(activity, normalColorAttr, pressedColorAttr, 5);
   }

   public static StateListDrawable getStateDrawableFG(Activity activity) {
      return createStateDrawableCorner0(activity, R.attr.F, R.attr.G);
   }

   public static Drawable getDrawableU0(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.u0);
   }

   /**
    * Chooses between two fixed drawables by ThemeActivity.isDarkTheme instead of by theme
    * attribute, and the activity must not be null here.
    */
   public static Drawable getThemeIconDrawable(Activity activity) {
      Resources resources = activity.getResources();
      return resources.getDrawable(ThemeActivity.isDarkTheme(activity) ? R.drawable.w : R.drawable.v);
   }

   public static Drawable getDrawableT0(Activity activity) {
      return resolveThemeDrawable(activity, R.attr.t0);
   }

   /**
    * getRippleDrawableS and getRippleDrawableSAlt build from the same attribute, so each call
    * yields a new but identical-looking drawable.
    */
   public static Drawable getRippleDrawableS(Activity activity) {
      return createRippleRoundedDrawable(activity, R.attr.s);
   }

   public static Drawable getRippleDrawableSAlt(Activity activity) {
      return createRippleRoundedDrawable(activity, R.attr.s);
   }

   public static Drawable getRippleDrawableV(Activity activity) {
      return createRippleRoundedDrawable(activity, R.attr.v);
   }

   public static Drawable getRippleDrawableY(Activity activity) {
      return createRippleRoundedDrawable(activity, R.attr.y);
   }

   /**
    * This and the next two methods are plain aliases of resolveThemeDrawable for any attribute id.
    */
   public static Drawable getDrawableFromAttr(Activity activity, int attr) {
      return resolveThemeDrawable(activity, attr);
   }

   public static Drawable getAttrDrawable(Activity activity, int attr) {
      return resolveThemeDrawable(activity, attr);
   }

   public static Drawable resolveDrawableAttr(Activity activity, int attr) {
      return resolveThemeDrawable(activity, attr);
   }

   /** The drawer menu's icon for a menu entry id. */
   public static Drawable getMenuIcon(Activity activity, int id) {
      // An id outside the type codes in getStateDrawableForType yields a drawable with no states,
      // not null.
      return getStateDrawableForType(activity, id);
   }

   /** A 5dp rounded button of the given colour, with a ripple when pressed. */
   private static Drawable createButtonBackground(Activity activity, int colorRes) {
      GradientDrawable shape = new GradientDrawable();
      shape.setCornerRadius(DensityUtils.dpToPx(5));
      // colorRes is a colour resource id, not a theme attribute, so it is loaded without the theme
      // and fills both the shape and the ripple mask; the activity must not be null.
      shape.setColor(activity.getResources().getColor(colorRes));
      return RippleHelper.withRipple(activity.getResources().getColor(colorRes), shape);
   }

   /**
    * getButtonBackground and getDefaultButtonBackground load the same colour resource, so they
    * look identical.
    */
   public static Drawable getButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_default);
   }

   public static Drawable getDefaultButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_default);
   }

   public static Drawable getTrialButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_trial);
   }

   public static Drawable getPremiumButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_premium);
   }

   public static Drawable getExpiredButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_expired);
   }

   public static Drawable getOfferButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_offer);
   }

   public static Drawable getPromoButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_promo);
   }

   public static Drawable getBuyButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_buy);
   }

   public static Drawable getOxfordButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_oxford);
   }

   public static Drawable getMoreButtonBackground(Activity activity) {
      return createButtonBackground(activity, R.color.button_more);
   }

   /**
    * Button text colours come from fixed colour resources; only the premium variant uses the
    * on-light colour, and the rest share one.
    */
   public static int getDefaultButtonTextColor(Activity activity) {
      return activity.getResources().getColor(R.color.button_text);
   }

   public static int getTrialButtonTextColor(Activity activity) {
      return activity.getResources().getColor(R.color.button_text);
   }

   public static int getPremiumButtonTextColor(Activity activity) {
      return activity.getResources().getColor(R.color.button_text_on_light);
   }

   public static int getExpiredButtonTextColor(Activity activity) {
      return activity.getResources().getColor(R.color.button_text);
   }

   public static int getOfferButtonTextColor(Activity activity) {
      return activity.getResources().getColor(R.color.button_text);
   }

   /**
    * These two resolve framework text-colour attributes through the theme, so they change with the
    * active theme.
    */
   public static int getTextColor(Activity activity) {
      return resolveThemeColor(activity, android.R.attr.textColorPrimary);
   }

   public static int getFolderTextColor(Activity activity) {
      return resolveThemeColor(activity, android.R.attr.textColorSecondary);
   }

   /**
    * A fixed colour resource that does not depend on the theme attributes above.
    */
   public static int getSelectedTextColor(Activity activity) {
      return activity.getResources().getColor(R.color.selected_text);
   }

   /**
    * The icon getters from here on load fixed drawable resources directly and, like the button
    * helpers, need a non-null activity.
    */
   public static Drawable getDefaultIcon(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_default);
   }

   public static Drawable getTrialIcon(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_trial);
   }

   public static Drawable getPremiumIcon(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_premium);
   }

   public static Drawable getExpiredIcon(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_expired);
   }

   public static Drawable getErrorIcon(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_error);
   }

   public static Drawable getOfferIcon(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_offer);
   }

   public static Drawable getFeatureIcon(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_feature);
   }

   public static Drawable getPreviousArrow(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_arrow_previous);
   }

   public static Drawable getNextArrow(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_arrow_next);
   }

   public static Drawable getCheckedDrawable(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_checked);
   }

   public static Drawable getUncheckedDrawable(Activity activity) {
      return activity.getResources().getDrawable(R.drawable.ic_unchecked);
   }
}
