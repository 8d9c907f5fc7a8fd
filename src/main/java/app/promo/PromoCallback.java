/*
 * Receives ad-free changes; the two-flag variant forwards only its first flag.
 */
package app.promo;

public interface PromoCallback {
    void onChanged(boolean adFree);
    default void onChangedWithFlag(boolean flag, boolean isDownload) {
        onChanged(flag);
    }
}
