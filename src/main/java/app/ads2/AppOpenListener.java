/*
 * Receives app-open ad events: loaded, dismissed, and failed to show.
 */
package app.ads2;

public interface AppOpenListener {
    void onAdDismissed();
    void onAdLoaded();
    void onAdFailed();
}
