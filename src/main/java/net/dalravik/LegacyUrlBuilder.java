/*
 * Derives request URLs from one base URL: the list and strcmp URLs replace each "playN?" in it,
 * and the play URL appends the format and encoded word.
 */
package net.dalravik;

import app.dict.DictRequest;

public class LegacyUrlBuilder implements UrlProvider
{
    protected String baseUrl = "";

    public LegacyUrlBuilder(String url)
    {
        baseUrl = url;
    }

    // replace all occurrences of substring old in base with nw
    private String rep(String base, String old, String nw)
    {
        StringBuffer sb = new StringBuffer();
        int n = base.indexOf(old);
        int p = 0;
        int l = old.length();

        // Example: base "x/playN?a=1", old "playN?", nw "strcmpN?" gives "x/strcmpN?a=1"; with no
        // occurrence the base comes back unchanged.
        while (n != -1)
        {
            sb.append(base.substring(p, n));
            sb.append(nw);
            p = n + l;
            n = base.indexOf(old, p);
        }

        sb.append(base.substring(p, base.length()));

        return sb.toString();
    }

    @Override
    public String audioListUrl()
    {
        return rep(baseUrl, "playN?", "audiolistN?");
    }

    @Override
    public String strcmpUrl()
    {
        return rep(baseUrl, "playN?", "strcmpN?");
    }

    @Override
    public String playUrl(String outFmt, String word)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < word.length(); i++)
            DictRequest.appendEncodedChar(word.charAt(i), sb);

        // With outFmt "=wav&", as WavDownloader passes, this yields "...&outFmt=wav&wordId=" plus
        // the encoded word.
        return baseUrl + "&outFmt" + outFmt + "wordId=" + sb.toString();
    }
}
