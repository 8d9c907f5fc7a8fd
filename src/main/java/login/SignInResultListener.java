/*
 * An interface with one method; it reports the skip and no other outcome.
 */
package login;

/**
 * Told when the user skips the sign-in dialog.
 */
public interface SignInResultListener {
	void onSkipped();
}
