/*
 * Reads the product and site ids from the active dictionary's product config and hands them, with
 * the first-run flag, to DeviceIdStore. The two one-argument entry points just start this with no
 * listener.
 */
package app.install;

import android.content.Context;

import app.device.DeviceIdStore;
import app.dictionary.config.DictionaryProvider;
import app.dictionary.config.SearchManager;
import install.IntroPrefs;

/**
 * Opens the device registration store for the current dictionary's product and site.
 */
public final class DataInitializer {
    private DataInitializer() {
    }

    public static void initialize(Context context) {
        init(context, null);
    }

    public static void init(Context context) {
        init(context, null);
    }

    /** The listener is called once the store is open, at once when it already is. */
    public static void init(Context context, DeviceIdStore.ReadyListener listener) {
        if (listener != null) {
            // A store that is already ready is not initialized again; the listener runs on the
            // calling thread and the method returns.
            if (DeviceIdStore.isInitialized()) {
                listener.onReady();
                return;
            }
            // The listener is registered before initialize is called, so it is in place when the
            // store reports that it is ready.
            DeviceIdStore.addListener(listener);
        }
        DictionaryProvider.ProductConfig config = SearchManager.getInstance(context).getProductConfig();
        // The casts narrow the ids to 16 bits.
        DeviceIdStore.initialize(context, (short) config.getProductId(), (short) config.getSiteId(),
                (short) 7, IntroPrefs.isFirstRun(context), null);
    }
}
