/*
 * Each createLogin builds a new ConnectManager from the given configs and wraps it in a new
 * ConnectFacade, so separate calls share no manager.
 */
package app.connect.client;

import com.fenlerel.connect.client.connect.ConnectManager;

import login.ConnectConfig;
import login.LoginConfig;
import login.LoginFactory;
import login.LoginHandler;

public class ConnectFacadeFactory implements LoginFactory {
	public ConnectFacadeFactory() {
	}

	@Override
	public LoginHandler createLogin(ConnectConfig environment, LoginConfig config) {
		ConnectManager connectManager = new ConnectManager(environment, config);
		return new ConnectFacade(connectManager);
	}

}
