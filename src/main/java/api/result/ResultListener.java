/*
 * Callback pair used by one call: isDone is consulted while parsing, and onResult receives the
 * single result.
 */
package api.result;

public interface ResultListener<T> {
    /**
     * Receives the one result of a call.
     */
    void onResult(ApiResult<T> result);

    /**
     * Read when the result is parsed and passed on as its cached flag.
     */
    boolean isDone();
}
