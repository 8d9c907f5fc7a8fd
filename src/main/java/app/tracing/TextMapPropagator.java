/*
 * Defines how a trace span context is written into a carrier object through a Setter that stores
 * string key-value pairs. The private no-op subclass only validates its arguments.
 */
package app.tracing;

import com.google.common.base.Preconditions;
import io.opencensus.trace.SpanContext;

public abstract class TextMapPropagator {

    public abstract <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter);

    static {
        new NoopPropagator();
    }

    private static final class NoopPropagator extends TextMapPropagator {
        @Override
        public <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter) {
            // Throws NullPointerException for any null argument but never calls the setter, so the
            // carrier is left unchanged.
            Preconditions.checkNotNull(spanContext, "spanContext");
            Preconditions.checkNotNull(carrier, "carrier");
            Preconditions.checkNotNull(setter, "setter");
        }
    }

    public abstract static class Setter<C> {
        public abstract void put(C carrier, String key, String value);
    }
}
