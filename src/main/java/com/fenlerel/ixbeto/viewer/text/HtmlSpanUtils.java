package com.fenlerel.ixbeto.viewer.text;

/**
 * Characters that articles show in the symbol style: arrows, pointers, bullets, diamonds and
 * stars, in ascending order.
 */
public class HtmlSpanUtils {
    public static final int[] SYMBOL_CODEPOINTS = {
        0x2020, 0x2021, 0x2022, 0x2192, 0x21D2, 0x25A0, 0x25A1, 0x25B6, 0x25B8, 0x25C6, 0x25CA,
        0x2605, 0x2606, 0x261E, 0x2666
    };
}
