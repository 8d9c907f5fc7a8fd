/*
 * Small static view helpers: direction-aware text, finding the Activity behind a context, tinting
 * an image, and toggling visibility. Layout direction is read from the application's resources,
 * not from the view's own configuration.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.LayoutDirection;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.fenlerel.android.BaseApplication;

public class ViewUtils {

    static {
        new FastOutSlowInInterpolator();
    }

    /**
     * @param textView the view to apply the direction
     * @param text     the text to adjust
     * @param hasMark  if a left-to-right mark should be prefixed
     * @return the text with marker applied
     */
    public static String applyDirectionalText(TextView textView, String text, boolean hasMark) {
        Resources resources = BaseApplication.getInstance().getResources();
        Configuration configuration = resources.getConfiguration();
        // Uses the app-wide configuration, so a view with its own layout direction is not taken
        // into account. In LTR the text and gravity are left unchanged.
        if (configuration.getLayoutDirection() == LayoutDirection.RTL) {
            if (hasMark)
                text = "\u200e" + text;
            textView.setGravity(Gravity.END);
        }
        return text;
    }

    @Nullable
    public static Activity getActivity(Context context) {
        // Follows the chain of base contexts until an Activity is found. Activity is itself a
        // ContextWrapper, so it is tested inside the loop, and the method returns null once the
        // chain reaches a context that is not a wrapper.
        for (; context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if ((context instanceof Activity))
                return (Activity) context;
        }
        return null;
    }

    /**
     * Returns true only when it actually changed the visibility; a null or already-gone view
     * returns false. showView keeps the same contract for VISIBLE.
     */
    public static boolean hideView(@Nullable View view) {
        if (view != null && view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public static void setTintedImage(@NonNull ImageView imageView, @DrawableRes int drawable, @ColorRes int color) {
        Context ctx = imageView.getContext();
        Drawable result = AppCompatResources.getDrawable(ctx, drawable);
        // A colour id of 0 means no tint. mutate() gives this drawable its own state, so the
        // filter does not affect other users of the same resource.
        if (color != 0)
            result.mutate().setColorFilter(ContextCompat.getColor(ctx, color), PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(result);
    }

    public static boolean showView(@Nullable View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }
}
