/*
 * Static helpers for screen measurements. The dp and sp conversions read the Resources.getSystem()
 * metrics. The tablet and layout checks read the given context's current Configuration, so
 * isWideLayout can change with rotation, while isTablet looks at the smaller side. The window
 * helpers read or set window properties. setupWindow and setupActivity do nothing, and back
 * handling simply finishes the activity.
 */
package app.device2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;

/**
 * Screen sizes and unit conversions. The conversions use the system display metrics, so they need
 * no context.
 */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel; at density 2.75, 10dp gives 27.5, which rounds to 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int spToPx(int sp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Unlike dpToPx, this includes the font scale held in the system metrics.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics));
    }

    /** A tablet is a screen at least 600dp wide in its smaller side. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    public static boolean isLargeScreen(Context context) {
        // The mask isolates the size bucket from the other screenLayout bits, so both LARGE and
        // XLARGE pass.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The current width, in either orientation, leaves room for two panes. */
    public static boolean isWideLayout(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // Reports the usable display area, which can leave out system decorations such as the
        // navigation bar.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getStatusBarColor(Activity activity) {
        return activity.getWindow().getStatusBarColor();
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static int getNavigationBarHeight(Activity activity) {
        Resources res = activity.getResources();
        // Looks up the platform dimension by name; when it is absent the id is 0 and the height is
        // reported as 0.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static void setupWindow(Window window) {
    }

    public static void setupActivity(Activity activity) {
    }

    public static boolean needsBackHandling(Activity activity) {
        // Always false here, so callers never take a custom back path.
        return false;
    }

    public static void handleBack(Activity activity) {
        activity.finish();
    }
}
