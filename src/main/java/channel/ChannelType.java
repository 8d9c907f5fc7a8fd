/*
 * Lists the notification channel kinds used to build channel names.
 */
package channel;

public enum ChannelType
{
    Personal,
    Bulk,
    WOTD,
    TTT,
    None
}
