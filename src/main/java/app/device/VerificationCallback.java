/*
 * Single-method callback that receives whether the verification succeeded.
 */
package app.device;

/**
 * Outcome of the registration store's check with the voucher server.
 */
public interface VerificationCallback {
    void onVerificationResult(boolean verified);
}
