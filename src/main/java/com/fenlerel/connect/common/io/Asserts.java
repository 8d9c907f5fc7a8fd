/*
 * Guard helpers that throw ApiException with the given code when a check fails. Every overload
 * funnels into the five-argument assertTrue, which passes the message and the optional single
 * payload key/value pair to the exception unchanged.
 */
package com.fenlerel.connect.common.io;

import androidx.annotation.NonNull;

public class Asserts {
    /**
     * Returns on the first non-null argument. With no arguments at all, or with all of them null,
     * it throws with a null message.
     */
    public static void assertAnyNotNull(ApiErrorCode apiErrorCode, Object ...objects) {
        for (Object object : objects) {
            if (object != null) {
                return;
            }
        }
        assertTrue(false, apiErrorCode);
    }

    public static <T> void assertIsNull(T obj, ApiErrorCode apiErrorCode) {
        assertIsNull(obj, apiErrorCode, null);
    }

    @NonNull
    public static <T> T assertNotNull(T obj, ApiErrorCode apiErrorCode) {
        // Returns its argument so that the check and an assignment fit in one expression. The
        // @NonNull holds because a null input throws first.
        return assertNotNull(obj, apiErrorCode, null);
    }

    public static void assertTrue(boolean expression, ApiErrorCode apiErrorCode) {
        assertTrue(expression, apiErrorCode, null, null, null);
    }

    public static <T> void assertIsNull(T obj, ApiErrorCode apiErrorCode, String message) {
        assertTrue(obj == null, apiErrorCode, message, null, null);
    }

    public static <T> T assertNotNull(T obj, ApiErrorCode apiErrorCode, String message) {
        assertTrue(obj != null, apiErrorCode, message, null, null);
        return obj;
    }

    public static void assertTrue(boolean expression, ApiErrorCode apiErrorCode, String key, String value) {
        // The message stays null, so only the key/value pair describes the failure.
        assertTrue(expression, apiErrorCode, null, key, value);
    }
    public static void assertTrue(boolean expression, ApiErrorCode apiErrorCode, String message, String key, String value) {
        if (!expression) {
            throw new ApiException(apiErrorCode, message, key, value);
        }
    }
}
