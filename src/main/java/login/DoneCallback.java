/*
 * A single callback with no arguments, so it carries no result or error.
 */
package login;

/**
 * Called once an account action (such as opening the account page) has finished, whatever its
 * outcome.
 */
public interface DoneCallback {
	void onDone();
}
