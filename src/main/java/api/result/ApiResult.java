/*
 * Immutable pair of a value and an optional ApiException, plus a cached flag and a map of response
 * headers that is set after construction. Success means only that no error is held; a value may
 * still be set alongside an error. Error codes are read through ApiException.getErrorCode.
 */
package api.result;

import androidx.annotation.Nullable;

import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of a call: its value, or the error it failed with. A cached (handled) result is one
 * whose error was already dealt with, such as an auth error that signed the user out.
 */
public class ApiResult<T> {
    private final T value;
    private final ApiException error;
    private final boolean cached;
    /**
     * Starts empty, so getExtra returns null when no headers were set.
     */
    private Map<String, String> extras = new HashMap<>();

    public ApiResult(T value) {
        this(value, (ApiException) null);
    }

    public ApiResult(T value, @Nullable ApiException error) {
        this(value, error, false);
    }

    public ApiResult(T value, @Nullable ApiException error, boolean cached) {
        this.value = value;
        this.error = error;
        this.cached = cached;
    }

    public ApiResult(T value, @Nullable ApiErrorCode errorCode) {
        // A null code gives a successful result; any other code is wrapped in a new ApiException.
        this(value, errorCode != null ? new ApiException(errorCode) : null);
    }

    public static ApiErrorCode errorCodeOf(@Nullable ApiException error) {
        return ApiException.getErrorCode(error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getValue() {
        return value;
    }

    public ApiException getError() {
        return error;
    }

    public ApiErrorCode getErrorCode() {
        return errorCodeOf(error);
    }

    public boolean isCached() {
        return cached;
    }

    /**
     * The response headers of the call.
     */
    public void setExtras(Map<String, String> extras) {
        // The map is stored as given, so later changes to it show through getExtra.
        this.extras = extras;
    }

    public String getExtra(String key) {
        return extras.get(key);
    }
}
