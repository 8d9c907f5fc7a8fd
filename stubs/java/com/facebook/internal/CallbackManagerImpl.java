/*
 * Stand-in for the Facebook SDK (facebook-core and facebook-login): Maven Central's facebook-core
 * needs AndroidX artifacts it does not serve, and Facebook's servers can't be had. Sign-in ends
 * cancelled; app events are kept in memory, where tests read them.
 */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

/** Routes activity results to Facebook callbacks. No Facebook screen is ever opened, so no result is one of ours. */
public final class CallbackManagerImpl implements CallbackManager {
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false; the real one dispatches its request codes' results.
        return false;
    }
}
