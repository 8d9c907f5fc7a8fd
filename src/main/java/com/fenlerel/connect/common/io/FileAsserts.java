/*
 * Guard helpers like Asserts that throw ApiException with a given code when a check fails. The
 * message form and the key/value payload form are separate overloads here.
 */
package com.fenlerel.connect.common.io;

public class FileAsserts {

    public static <T> T assertNotNull(T obj, ApiErrorCode apiErrorCode) {
        return assertNotNull(obj, apiErrorCode, null);
    }

    public static void assertTrue(boolean expression, ApiErrorCode apiErrorCode) {
        assertTrue(expression, apiErrorCode, null);
    }

    public static <T> T assertNotNull(T obj, ApiErrorCode apiErrorCode, String message) {
        assertTrue(obj != null, apiErrorCode, message);
        return obj;
    }

    public static void assertTrue(boolean expression, ApiErrorCode apiErrorCode, String key, String value) {
        if (!expression) {
            // The message is null here, so the exception's toString shows only the code.
            throw new ApiException(apiErrorCode, null, key, value);
        }
    }

    public static void assertTrue(boolean expression, ApiErrorCode apiErrorCode, String message) {
        if (!expression) {
            // The payload stays empty in this form.
            throw new ApiException(apiErrorCode, message);
        }
    }

}
