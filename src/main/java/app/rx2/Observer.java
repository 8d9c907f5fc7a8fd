/*
 * Receives a Disposable, values, an error and completion through four callbacks.
 */
package app.rx2;

import io.reactivex.disposables.Disposable;

public interface Observer<T> {
    void onSubscribe(Disposable d);
    void onNext(T t);
    void onError(Throwable e);
    void onComplete();
}
