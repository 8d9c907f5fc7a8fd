/*
 * Shown-or-cancelled unit held by DialogActivity, whose dismissController calls cancel and then
 * drops it.
 */
package login;

public interface DialogController {
	void show();
	void cancel();
}
