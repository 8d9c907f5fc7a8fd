/*
 * Static front end for analytics: it lazily creates one FirebaseTracker and routes every log and
 * property call to it. Helpers turn app state into event names, using the next-premium-card value
 * stored by PremiumCardSelector, notification intent actions, and a one-time uninstall-offer flag.
 */
package app.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.ixbeto.notifications.Notificator;

import java.security.InvalidParameterException;

public class PremiumCardTracker {

    private static AnalyticsTracker tracker;

    public enum GoPremiumParam {
        DISPLAY,
        START_TRIAL,
        SUBSCRIBE_MONTHLY;

        /**
         * Maps each constant to the action value that logFirstGoPremium sends; for example,
         * START_TRIAL logs first_go_premium with action=start_trial.
         */
        public static String toValue(GoPremiumParam parameter) {
            switch (parameter) {
                case DISPLAY:
                    return "display_go_premium";
                case START_TRIAL:
                    return "start_trial";
                case SUBSCRIBE_MONTHLY:
                    return "subscribe_monthly";
                default:
                    throw new InvalidParameterException("FirstGoPremiumParam not handled");
            }
        }

    }

    /**
     * Creation is double-checked under the class lock. The Context of whichever caller arrives
     * first builds the tracker that all later calls use.
     */
    private static AnalyticsTracker getTracker(Context context) {
        if (tracker == null) {
            synchronized (PremiumCardTracker.class) {
                if (tracker == null) {
                    tracker = new FirebaseTracker(context);
                }
            }
        }
        return tracker;
    }

    public static void initialize(Context context) {
        getTracker(context).initialize(context);
    }

    /**
     * Reads the card PremiumCardSelector last stored, defaulting to "premium", and an active promo
     * overrides it. Any other stored name, such as "theusaurus", matches no case, so event stays
     * null when it is passed to logEvent.
     */
    public static void logPremiumCardClick(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String next = preferences.getString("next-premium-card", "premium");
        if (Notificator.shouldShowPromo(context)) {
            next = "promo";
        }
        String event = null;
        switch (next) {
            case "audio":
                event = "Card_Audio_Click";
                break;
            case "offline":
                event = "Card_Offline_Click";
                break;
            case "ads":
                event = "Card_Remove_Ads_Click";
                break;
            case "premium":
                event = "Card_Premium_Click";
                break;
            case "trial":
                event = "Card_Trial_Click";
                break;
            case "promo":
                event = "Card_Promo_Click";
                break;
        }
        logEvent(context, event);
    }

    /**
     * The card name is used exactly as given, so "audio" yields "Card_audio_Shown".
     */
    public static void logCardShown(Context context, String cardName) {
        logEventWithItem(context, "Card_" + cardName + "_Shown", null);
    }

    public static void logEvent(Context context, String event) {
        getTracker(context).logEvent(context, event);
    }

    public static void logEventWithItem(Context context, String event, String item) {
        getTracker(context).logEventWithItem(context, event, item);
    }

    public static void logEventWithParam(Context context, String event, String paramName, String paramValue) {
        getTracker(context).logEventWithParam(context, event, paramName, paramValue);
    }

    public static void logFirstGoPremium(Context context, GoPremiumParam action) {
        String actionValue = GoPremiumParam.toValue(action);
        logEventWithParam(context, "first_go_premium", "action", actionValue);
    }

    /**
     * The event name joins type and reason; for example, type WOTD with reason Disabled gives
     * Notification_WOTD_Not_Shown_Disabled.
     */
    public static void logNotificationNotShown(Context context, String type, String reason) {
        getTracker(context).logEvent(context, "Notification_" + type + "_Not_Shown_" + reason);
    }

    /**
     * Unknown actions map to an empty type, which produces "Notification__Open" with a double
     * underscore.
     */
    public static void logNotificationOpened(Context context, String action) {
        String type;
        switch (action) {
            case "com.fenlerel.ixbeto.intent.action.PERSONAL_PROMO":
                type = "Personal";
                break;
            case "com.fenlerel.ixbeto.intent.action.BUY":
                type = "Trial";
                break;
            case "com.fenlerel.ixbeto.intent.action.WOTD":
                type = "WOTD";
                break;
            case "com.fenlerel.ixbeto.intent.action.BULK_PROMO":
                type = "Bulk";
                break;
            default:
                type = "";
                break;
        }
        getTracker(context).logEvent(context, "Notification_" + type + "_Open");
    }

    public static void logNotificationShown(Context context, String type) {
        getTracker(context).logEvent(context, "Notification_" + type + "_Show");
    }

    /**
     * Only the first offer is ever logged. Once the flag is set, later offers, even different
     * ones, are skipped until the default preferences are cleared.
     */
    public static void logUninstallOffer(Context context, String offer) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLogged = preferences.getBoolean("accepted-app-uninstall-logged", false);
        if (!isLogged) {
            logEvent(context, "Offer_Uninstalled_" + offer);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("accepted-app-uninstall-logged", true);
            editor.apply();
        }
    }

    public static void logSearch(Context context, String term) {
        getTracker(context).logSearch(context, term);
    }

    /**
     * FirebaseTracker writes this property even while analytics is disabled.
     */
    public static void setPublisher(Context context, String publisher) {
        setPropertyValue(context, "publisher", publisher);
    }

    private static void setPropertyValue(Context context, String propertyName, String value) {
        getTracker(context).setUserProperty(context, propertyName, value);
    }

}
