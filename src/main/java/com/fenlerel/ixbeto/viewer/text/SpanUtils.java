/*
 * Helpers for scanning strings by code point and for showing markup at a relative text size.
 */
package com.fenlerel.ixbeto.viewer.text;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Code point searches over strings.
 */
public class SpanUtils {
    /**
     * Index of the first code point in text[start, start + length) that is one of codePoints, or
     * -1; sorted tells that codePoints is in ascending order.
     */
    public static int indexOfCodePointIn(String text, int start, int length, int[] codePoints, boolean sorted) {
        // The index advances by the width of each code point, so a surrogate pair is tested once
        // as a whole and the result is a char index; the scan stops at the last code point that
        // starts before start + length.
        for (int i = start; i < start + length; i += charCountAt(text, i)) {
            int cp = text.codePointAt(i);
            // With sorted false the array is searched linearly, so any order works; binarySearch
            // needs ascending order.
            if (sorted ? Arrays.binarySearch(codePoints, cp) >= 0 : Arrays.stream(codePoints).anyMatch(c -> c == cp))
                return i;
        }
        return -1;
    }

    public static int charCountAt(String text, int index) {
        return Character.charCount(text.codePointAt(index));
    }

    /** The size of a text relative to its view's. */
    public enum TextSize {
        Smaller(0.85f);

        final float scale;

        TextSize(float scale) {
            this.scale = scale;
        }
    }

    /** Shows a text with its markup, at the given size. */
    public static void setText(TextView view, String html, TextSize size) {
        SpannableString text = new SpannableString(Html.fromHtml(html));
        // One span over the whole text scales it: Smaller draws it at 0.85 of the view's text
        // size.
        text.setSpan(new RelativeSizeSpan(size.scale), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }

    public static void setTextWithSize(TextView view, String html, TextSize size) {
        setText(view, html, size);
    }
}
