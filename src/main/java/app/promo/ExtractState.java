/*
 * A public field with no accessors: a reader writes value directly and the caller reads it
 * afterward.
 */
package app.promo;

/**
 * A mutable long that a reader fills in, such as a position or a length found in an index.
 */
public class ExtractState {
    public long value;

    public ExtractState() {
    }

    public ExtractState(long value) {
        this.value = value;
    }
}
