/*
 * A single callback, onDismissed, with no arguments and no result.
 */
package app.ads;

public interface ResultListener {
    void onDismissed();
}
