/*
 * notifyChanged reads the static provider once into a local, so the null check and refresh use the
 * same object. With none set, it does nothing.
 */
package push;

import app.metrics.DeviceUsageReporter;

/** Tells the device-info provider that the push token changed, so that it reports afresh. */
public final class TokenNotifier {
    private TokenNotifier() {
    }

    public static void notifyChanged() {
        DeviceUsageReporter.DeviceInfoProvider provider = DeviceUsageReporter.infoProvider;
        if (provider != null)
            provider.refresh();
    }
}
