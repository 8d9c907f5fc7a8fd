package login;

/**
 * The environment a login handler is created for (LoginFactory.createLogin); a marker.
 */
public interface ConnectConfig {
}
