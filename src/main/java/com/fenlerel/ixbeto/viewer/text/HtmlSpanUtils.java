/*
 * Turns markup into text: plain strings for lists, and styled text in which each character listed
 * in SYMBOL_CODEPOINTS gets the symbol typeface.
 */
package com.fenlerel.ixbeto.viewer.text;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;

/**
 * Characters that articles show in the symbol style: arrows, pointers, bullets, diamonds and
 * stars, in ascending order.
 */
public class HtmlSpanUtils {
    /**
     * Must stay in ascending order, since buildStyledText looks characters up in it by binary
     * search.
     */
    public static final int[] SYMBOL_CODEPOINTS = {
        0x2020, 0x2021, 0x2022, 0x2192, 0x21D2, 0x25A0, 0x25A1, 0x25B6, 0x25B8, 0x25C6, 0x25CA,
        0x2605, 0x2606, 0x261E, 0x2666
    };

    /** The text of a word-list entry, its markup dropped. */
    public static String toPlainText(String html) {
        return html == null ? null : Html.fromHtml(html).toString();
    }

    /** The entry with its markup applied and its symbol characters in the symbol typeface. */
    public static Spannable buildStyledText(String html, Typeface symbols) {
        SpannableString text = new SpannableString(Html.fromHtml(html));
        for (int i = 0; i < text.length(); i++) {
            // Each char is widened to int for the search; every listed value is below 0x10000, so
            // a single char can match it. A match gets a one-character span.
            if (java.util.Arrays.binarySearch(SYMBOL_CODEPOINTS, text.charAt(i)) >= 0)
                text.setSpan(new TypefaceSpan(symbols), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
