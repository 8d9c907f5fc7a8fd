/*
 * Generic success-or-error callback whose two methods default to no-ops; onError may receive a
 * null exception.
 */
package login;

import androidx.annotation.Nullable;

import com.fenlerel.connect.common.io.ApiException;

public interface ResultCallback<T> {

    default void onSuccess(T data) {
    }

    default void onError(@Nullable ApiException e) {
    }
}
