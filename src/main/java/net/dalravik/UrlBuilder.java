/*
 * Builds the audiolist, strcmp and play URLs by appending an endpoint name and one shared query of
 * publisher, product, site, bundle, version and language values to a base URL. The play URL also
 * carries the output format and the word, encoded character by character.
 */
package net.dalravik;

import app.dict.DictRequest;

public class UrlBuilder implements UrlProvider
{
    /**
     * Prepended as is, so it must end where the endpoint name can follow directly, such as with a
     * slash.
     */
    protected String baseUrl = "";

    protected short publisherId;
    protected short productId;
    protected short siteId;
    protected short bundleId;
    /**
     * Version reported in every URL.
     */
    protected int version;
    /**
     * Appended to the query as given, without encoding.
     */
    protected String languageId;

    public UrlBuilder(String url, String language, short p, short p1,
                      short s, short b, int version)
    {
        baseUrl = url;

        languageId = language;
        publisherId = p;
        productId = p1;
        siteId = s;
        bundleId = b;

        this.version = version;
    }

    @Override
    public String audioListUrl()
    {
        return baseUrl + "audiolist" + "?publisherId=" + publisherId +
               "&productId=" + productId + "&siteId=" + siteId +
               "&bundleId=" + bundleId + "&version=" + version +
               "&languageId=" + languageId;
    }

    @Override
    public String strcmpUrl()
    {
        return baseUrl + "strcmp" + "?publisherId=" + publisherId +
               "&productId=" + productId + "&siteId=" + siteId +
               "&bundleId=" + bundleId + "&version=" + version +
               "&languageId=" + languageId;
    }

    @Override
    public String playUrl(String outFmt, String word)
    {
        StringBuffer sb = new StringBuffer();

        // Each character goes through DictRequest.appendEncodedChar into sb.
        for (int i = 0; i < word.length(); i++)
            DictRequest.appendEncodedChar(word.charAt(i), sb);

        // outFmt supplies its own '=' and trailing '&'; for "=wav&" the tail reads
        // "&outFmt=wav&wordId=" plus the encoded word.
        return baseUrl + "play" + "?publisherId=" + publisherId +
               "&productId=" + productId + "&siteId=" + siteId +
               "&bundleId=" + bundleId + "&version=" + version +
               "&languageId=" + languageId + "&outFmt" + outFmt +
               "wordId=" + sb.toString();
    }
}
