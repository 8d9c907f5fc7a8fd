/*
 * LoginHandler keeping every default; its constructor only creates two LogUtils.Logger instances.
 */
package login;

public class DefaultLogin implements LoginHandler {
	public DefaultLogin() {
		new LogUtils.Logger("a");
		new LogUtils.Logger("a(common)");
	}
}
