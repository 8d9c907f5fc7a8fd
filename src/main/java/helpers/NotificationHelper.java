/*
 * Builds notification strings. Title and subtitle use SearchManager's custom title when custom
 * notifications are on and that title is non-null. Otherwise they put a name derived from the
 * package in front of a discount from AppConfig: the bulk discount for the title, the personal one
 * for the subtitle. getNotificationText picks the bulk or personal discount by today's bulk
 * eligibility. buildDiscountMessage wraps that text in a "GET ...% off" sentence when a promo
 * should show.
 */
package helpers;

import android.content.Context;
import android.util.Log;

import com.fenlerel.ixbeto.notifications.Notificator;
import com.fenlerel.ixbeto.viewer.R;

import app.device2.DeviceInfo;
import app.dictionary.config.SearchManager;
import config.AppConfig;

public class NotificationHelper {

    public static final String TAG = "e3.e";

    /**
     * Uses the custom title only when it is enabled and non-null. Otherwise it builds one from the
     * bulk promo's discount.
     */
    public static String getTitle(Context context, SearchManager searchManager) {

        String title;
        String customTitle = searchManager.getCustomNotificationTitle();
        if (searchManager.isCustomNotificationEnabled() && customTitle != null) {
            title = customTitle;
        } else {
            String discount = AppConfig.getBulkNotificationDiscount();
            title = buildNotificationTitle(context, discount);
        }
        return title;
    }

    public static String getNotificationText(Context context) {
        // Eligibility is checked against the current day from DeviceInfo, so the chosen discount
        // can change from one day to the next.
        boolean isBulk = Notificator.isBulkEligible(context, DeviceInfo.getCurrentDay());
        String text;
        if (isBulk) {
            text = AppConfig.getBulkNotificationDiscount();
        } else {
            text = AppConfig.getPersonalDiscount();
        }
        return text;
    }

    public static String buildNotificationTitle(Context context, String title) {
        // Removes the package_prefix string from the package name to get the short name. For
        // example, with prefix "com.example." the package "com.example.mcgrawhill" becomes
        // "mcgrawhill".
        String name = context.getPackageName().replace(context.getString(R.string.package_prefix), "");
        String getResString = context.getString(R.string.title_prefix);
        String encyclopedia = context.getString(R.string.title_suffix);
        // The shortening happens before the check below, so a shortened name still gets
        // title_suffix.
        if (name.startsWith("houghtonmifflinharcourt")) {
            name = name.replace("houghtonmifflinharcourt", "hmh");
        }
        // Names starting with mcgrawhill leave out title_suffix. All others become title_prefix +
        // name + title_suffix + the passed text.
        if (!name.startsWith("mcgrawhill")) {
            title = getResString + name + encyclopedia + title;
        } else {
            title = getResString + name + title;
        }
        return title;
    }

    public static String getSubtitle(Context context, SearchManager searchManager) {
        String subtitle;
        // Reads the same custom title as getTitle, so when custom notifications are on, title and
        // subtitle are the same string.
        String customSubtitle = searchManager.getCustomNotificationTitle();
        if (searchManager.isCustomNotificationEnabled() && customSubtitle != null) {
            subtitle = customSubtitle;
        } else {
            String subtitleTemplate = AppConfig.getPersonalDiscount();
            subtitle = buildNotificationTitle(context, subtitleTemplate);

        }
        return subtitle;
    }

    /**
     * The add flag chooses the ending " now!" or "!", so text 30 gives "GET 30% off now!". With no
     * promo the result stays empty, and an exception while building is only logged, also leaving
     * it empty.
     */
    public static String buildDiscountMessage(Context c, boolean add) {
        String notificationDiscount = "";
        if (Notificator.shouldShowPromo(c))
            try {
                notificationDiscount = "GET " + getNotificationText(c) + "% off";
                if (add) {
                    notificationDiscount += " now!";
                } else {
                    notificationDiscount += "!";
                }

            } catch (Exception e) {
                Log.e(TAG, "Cannot parse discount.");
            }
        return notificationDiscount;
    }

}
