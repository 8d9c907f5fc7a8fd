/*
 * Holds a signed-in user's token and expiration, and builds one ConnectClient from them when
 * constructed, keyed by the account id read from that token. The client is made once and never
 * replaced, so a new token needs a new ConnectUserBase. Each getter pair returns the same object.
 */
package account;

import com.fenlerel.connect.client.connect.ApiTokenAndExpiration;

import api.result.ConnectClient;

/**
 * A signed-in user: the token it holds and a client that sends the user's token with each call.
 */
public class ConnectUserBase {
    private final ApiTokenAndExpiration tokenAndExpiration;
    protected final ConnectClient apiClient;

    public ConnectUserBase(String baseUrl, String apiKey, String appName, ApiTokenAndExpiration tokenAndExpiration, String pushToken) {
        this.tokenAndExpiration = tokenAndExpiration;
        // getAccountId reads the tokenAndExpiration field, so that field must be assigned on the
        // line above before the client is built, or the call throws NullPointerException.
        this.apiClient = new ConnectClient(baseUrl, apiKey, pushToken, appName, getAccountId(), tokenAndExpiration.getToken());
    }

    public ApiTokenAndExpiration getTokenAndExpiration() {
        return tokenAndExpiration;
    }

    public ApiTokenAndExpiration getToken() {
        return tokenAndExpiration;
    }

    public String getAccountId() {
        return tokenAndExpiration.getApiToken().getAccountId();
    }

    public ConnectClient getClient() {
        return apiClient;
    }

    public ConnectClient getApiClient() {
        return apiClient;
    }
}
