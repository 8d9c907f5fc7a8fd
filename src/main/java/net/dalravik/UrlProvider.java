/*
 * Supplies the three request URLs: audio list, strcmp data and playback.
 */
package net.dalravik;

public interface UrlProvider
{
    public String audioListUrl();
    public String strcmpUrl();
    public String playUrl(String outFmt, String word);
}
