/*
 * Converts between byte counts and short size strings made of an amount and a unit suffix, where
 * each unit is a power of two. parse splits the text on whitespace and sums what parseOne returns
 * for each part. format picks a unit by scanning from the largest unit down.
 */
package com.fenlerel.connect.common.util;

public enum SizeUnit {
    b (0),
    kb(10),
    mb(20),
    gb(30),
    tb(40),
    pb(50);


    public long sizeInBytes;

    SizeUnit(int shiftLeft) {
        // 2 raised to the shift, so kb is 1024 and pb is 2^50, which a double still holds exactly.
        sizeInBytes = (long) Math.pow(2, shiftLeft);
    }

    public static String format(Long size) {
        if (size == null) {
            return null;
        }
        String s = format(size, true);
        if (s != null) {
            return s;
        }
        String loose = format(size, false);
        return loose == null ? "0b" : loose;
    }

    /**
     * NULL if none contained
     */
    public static Long parse(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        // The parts add up, so "1mb 512kb" gives 1048576 + 524288 = 1572864.
        String split[] = s.split("\\s+");
        long l = 0l;
        for (String part : split) {
            l += parseOne(part.trim());
        }
        return l;
    }

    public static long parseOne(String s) {
        for (int i = 0; i < values().length; i++) {
            // The scan runs from pb down to b, so a suffix such as kb is matched before the bare b
            // it also ends with. A part with no suffix gives 0, and a non-numeric amount throws
            // NumberFormatException.
            final SizeUnit value = values()[values().length - i - 1];
            if (s.endsWith(value.name())) {
                String sub = s.substring(0, s.length() - value.name().length());
                return Long.valueOf(sub) * value.getSizeInBytes();
            }
        }
        return 0;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public long toBytes(long size) {
        return size * sizeInBytes;
    }

    public static String format(Long size, boolean strict) {
        if (size == null) {
            return null;
        }
        for (int i = 0; i < values().length; i++) {
            final SizeUnit value = values()[values().length - i - 1];
            // Strict mode takes the largest unit that divides exactly: 3072 gives 3kb, while 1536
            // falls through to 1536b. Loose mode takes the largest unit with a non-zero whole
            // quotient and drops the remainder, so 1536 gives 1kb.
            if (strict && (size % value.getSizeInBytes() == 0) || (!strict && (size / value.getSizeInBytes() != 0))) {
                long l = size / value.getSizeInBytes();
                return l + value.name();
            }
        }
        return null;
    }
}
