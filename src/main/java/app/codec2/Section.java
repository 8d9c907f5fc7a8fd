/*
 * Compares byte keys in two stages, so the same sorted data serves both loose and exact lookups.
 * weight maps each byte either through the 256-entry table or by ASCII case folding. compareKey
 * compares weights over the shorter length, then the lengths, and then, for exact comparison only,
 * the raw bytes. The other methods are thin wrappers over compareKey.
 */
package app.codec2;

/**
 * Key collation of an index: the order its records are sorted in and the loose (case-folded)
 * comparison used to gather variants. A collation block of exactly 256 bytes gives each byte
 * value its loose weight; without one (any other block) ASCII letters fold to lower case. Exact comparison orders by
 * loose weight first and then by the raw bytes, so a loose match is a run of neighbours.
 */
public class Section {
    private byte[] weights;

    public Section() {
    }

    public Section(byte[] collationBlock) {
        if (collationBlock != null && collationBlock.length == 256)
            weights = collationBlock;
    }

    int weight(byte b) {
        // Masking makes bytes 0x80 and above index 128 to 255 instead of going negative.
        int c = b & 0xFF;
        if (weights != null)
            return weights[c] & 0xFF;
        // Only 'A' to 'Z' fold, so "Abc" and "aBC" weigh the same, while bytes above 127 keep
        // their own value.
        return c >= 'A' && c <= 'Z' ? c + 32 : c;
    }

    public int compareKey(byte[] a, int ao, int al, byte[] b, int bo, int bl, boolean exact) {
        int n = Math.min(al, bl);
        for (int i = 0; i < n; i++) {
            int d = weight(a[ao + i]) - weight(b[bo + i]);
            if (d != 0)
                return d;
        }
        // A shorter key that is a loose prefix of the other sorts first, so "ab" comes before
        // "abc"; the raw-byte pass runs only for keys of equal length.
        if (al != bl)
            return al - bl;
        if (exact) {
            for (int i = 0; i < n; i++) {
                int d = (a[ao + i] & 0xFF) - (b[bo + i] & 0xFF);
                if (d != 0)
                    return d;
            }
        }
        return 0;
    }

    public int compareBlockKey(byte[] key, byte[] lastKeyOfBlock, boolean exact) {
        return compareKey(key, 0, key.length, lastKeyOfBlock, 0, lastKeyOfBlock.length, exact);
    }

    /** Compares two whole keys as compareKey does; the last flag, false at every caller, is not used. */
    public int compare(byte[] a, byte[] b, boolean exact, boolean unused) {
        return compareKey(a, 0, a.length, b, 0, b.length, exact);
    }

    /** Whether word starts with key, compared loosely. */
    public boolean matchesBytes(byte[] word, byte[] key) {
        // Compares only the first key.length bytes of word, so "Apple" matches the key "app".
        return key.length <= word.length && compareKey(word, 0, key.length, key, 0, key.length, false) == 0;
    }
}
