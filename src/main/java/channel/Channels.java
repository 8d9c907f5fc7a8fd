/*
 * Maps channel kinds to notification channel names, an importance level and a short promo label.
 * Every name is "channel_" followed by the enum constant's name.
 */
package channel;

import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class Channels
{// builds the notification channel name from a numeric channel id

    /**
     * Only ids 1, 2, 5 and 6 map to a kind. Any other id, including 3 and 4, returns just
     * "channel_". For example, 5 gives "channel_Personal", the same string
     * getChannelName(Personal) builds.
     */
    public static String getChannelNameById(int channelId)
    {
        String channelName = "channel_";
        switch (channelId)
        {
            case 1:
                channelName += ChannelType.WOTD.toString();
                break;
            case 2: // a bulk channel
                channelName += ChannelType.Bulk.toString();
                break;

            case 5:
                channelName += ChannelType.Personal.toString();
                break;

            case 6:
                channelName += ChannelType.TTT.toString();
                break;

            default:
                break;
        }
        return channelName;

    }

    public static String getChannelName(ChannelType channelType)
    {
        String channelName = "channel_" + channelType.toString();
        return channelName;
    }

    /**
     * Bulk is the only kind given high importance; every other kind, None included, gets default
     * importance.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static int getChannelPriority(ChannelType channelType)
    {
        // high priority = will make sound and will pop up on screen
        return channelType.equals(ChannelType.Bulk) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
    }


    /**
     * None, and any kind not listed, leaves the label as the empty string.
     */
    public static String getPromoLabel(ChannelType channelType)
    {
        String promoLabel = "";
        switch (channelType)
        {
            case Bulk:
                promoLabel = "Special Promo";
                break;
            case Personal:
                promoLabel = "Promo";
                break;
            case WOTD:
                promoLabel = "Word";
                break;
            case TTT:
                promoLabel = "TTT";
                break;
            default:
                break;
        }
        return promoLabel;
    }

}
