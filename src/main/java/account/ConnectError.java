/*
 * Declares the one flag a connect event carries: whether it runs without showing any UI.
 */
package account;

/**
 * Detail passed with a connect event (sign-in, sign-out); the one implementation is ConnectOptions.
 */
public interface ConnectError {
    boolean isSilent();
}
