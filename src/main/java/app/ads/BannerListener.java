/*
 * Callbacks for banner clicks, plus optional hide and show notifications that default to no-ops.
 */
package app.ads;

import android.view.View;

public interface BannerListener {
    void onMobiBannerClick(View view);
    default void onBannerHide() {}
    default void onBannerShow() {}
}
