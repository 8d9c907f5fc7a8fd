/*
 * Base for sources that hand a Connection to a consumer. blockingGet reads the captured value as
 * soon as subscribeActual returns, so it only sees a Connection delivered before that return.
 */
package app.rx;

import app.capture.CapturingConsumer;
import app.connection.Connection;
import app.functional.ThrowingConsumer;
import app.service.DictService;

public abstract class AsyncSource<T> extends DictService<T> {
    public abstract void subscribeActual(ThrowingConsumer<? super Connection> observer);

    public final Connection blockingGet() {
        CapturingConsumer callback = new CapturingConsumer();
        subscribeActual(callback);
        return callback.captured;
    }
}
