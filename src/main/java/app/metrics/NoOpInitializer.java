/*
 * Initializer2 implementation whose initialize ignores the context entirely.
 */
package app.metrics;

import android.content.Context;

public class NoOpInitializer implements Initializer2 {

    @Override
    public void initialize(Context context) {
        // No-op
    }

}
