/*
 * refresh makes one delegating call, asking the SearchManager of the given context to reload its
 * state. The class keeps no state of its own.
 */
package licensing;

import android.content.Context;

import app.dictionary.config.SearchManager;

/** Reads the stored licence state afresh before the ad and offer checks use it. */
public class LicenseRefresher {

    public void refresh(Context context) {
        SearchManager.getInstance(context).refreshState();
    }
}
