/*
 * Receives the promo type a flow produces as its single result.
 */
package app.ui2;

import app.promo.PromoManager;

public interface ResultListener {
    void onResult(PromoManager.PromoType result);
}
