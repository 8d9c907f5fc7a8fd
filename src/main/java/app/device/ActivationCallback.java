/*
 * Receives a voucher check's outcome: a numeric result or an error.
 */
package app.device;

public interface ActivationCallback {
    void onError(Throwable throwable);
    void onResult(int result);
}
