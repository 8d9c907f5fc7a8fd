/*
 * A single-method hook that receives the Context to initialize with.
 */
package app.metrics;

import android.content.Context;

public interface Initializer2 {
    void initialize(Context context);
}
