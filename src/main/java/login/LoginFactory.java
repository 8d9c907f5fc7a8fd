/*
 * Builds a LoginHandler; LoginUtils.createLogin reaches it through ConnectFacadeFactory and falls
 * back when it returns null.
 */
package login;

public interface LoginFactory {
    LoginHandler createLogin(ConnectConfig connectConfig, LoginConfig flags);
}
