/*
 * Unchecked exception carrying an ApiErrorCode, an optional message and a string payload map, so
 * that failures can cross the command layer. Asserts and FileAsserts throw it. CommandServer
 * writes its code, cause and payload into a JSON reply, and CommandClient rebuilds it from those
 * fields.
 */
package com.fenlerel.connect.common.io;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class ApiException extends RuntimeException {

    /**
     * A null exception gives a null code, so callers can pass a possibly absent exception without
     * checking it first.
     */
    public static ApiErrorCode getErrorCode(@Nullable ApiException e) {
        if (null ==e) {
            return null;
        }
        return e.getApiErrorCode();
    }

    private ApiErrorCode apiErrorCode;

    public static final String TIMEOUT = "timeout";
    /**
     * Starts as an empty mutable map so the four-argument constructor can add to it. setPayload
     * replaces it whole, and getPayload hands out this same map.
     */
    private Map<String, String> payload = new HashMap<>();

    public ApiErrorCode getApiErrorCode() {
        return apiErrorCode;
    }

    public Map<String, String> getPayload() {
        return payload;
    }

    public ApiException() {

    }

    public void setApiErrorCode(ApiErrorCode apiErrorCode) {
        this.apiErrorCode = apiErrorCode;
    }

    public void setPayload(Map<String, String> payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // A null message gives just the code. The code-only constructor passes "", so it gives the
        // code followed by ": ".
        return getApiErrorCode() + (getMessage() == null ? "" : ": " + getMessage());
    }

    public boolean wasCanceledAsync() {
        // Looks only at the direct cause, so an InterruptedException nested deeper is not
        // detected.
        return getCause() instanceof InterruptedException;
    }

    public ApiException(ApiErrorCode apiErrorCode) {
        this(apiErrorCode, "");
    }

    public ApiException(ApiErrorCode apiErrorCode, Throwable cause) {
        // Only reorders the arguments. RuntimeException(Throwable) takes the cause's toString as
        // the message.
        this(cause, apiErrorCode);
    }

    public ApiException(Throwable cause, ApiErrorCode apiErrorCode) {
        super(cause);
        if (apiErrorCode == ApiErrorCode.serverError) {
           System.out.println("?!");
        }
        this.apiErrorCode = apiErrorCode;
    }

    public ApiException(ApiErrorCode apiErrorCode, String message) {
        super(message);
        if (apiErrorCode == ApiErrorCode.serverError) {
           System.out.println("?!");
        }
        this.apiErrorCode = apiErrorCode;
    }

    public ApiException(ApiErrorCode apiErrorCode, String message, String payloadKey, String payloadValue) {
        this(apiErrorCode, message);
        // A null key leaves the payload empty. A non-null key with a null value is still stored.
        if (payloadKey != null) {
            payload.put(payloadKey, payloadValue);
        }
    }



}
