package com.fenlerel.ixbeto.viewer.text;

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
        for (int i = start; i < start + length; i += charCountAt(text, i)) {
            int cp = text.codePointAt(i);
            if (sorted ? Arrays.binarySearch(codePoints, cp) >= 0 : Arrays.stream(codePoints).anyMatch(c -> c == cp))
                return i;
        }
        return -1;
    }

    public static int charCountAt(String text, int index) {
        return Character.charCount(text.codePointAt(index));
    }
}
