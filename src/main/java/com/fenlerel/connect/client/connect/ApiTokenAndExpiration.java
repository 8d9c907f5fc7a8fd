/*
 * Wraps an ApiToken with an absolute expiry in epoch milliseconds, fixed at construction as now
 * plus the token's expires-in value, and checks expiry against the current clock. The profile,
 * token, verified and expires-in accessors delegate to the wrapped token. Changing expires-in
 * through the setter does not move the stored expiry.
 */
package com.fenlerel.connect.client.connect;

import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.UserProfile;

public class ApiTokenAndExpiration {

	/**
	 * Ten minutes. This is the window before expiry that counts as about to expire.
	 */
	public static final int DEFAULT_ABOUT_TO_EXPIRE_TIME = 10 * 60 * 1000; // in ms
	private ApiToken apiToken;
	private long expirationTime;
	
	public ApiTokenAndExpiration(ApiToken apiToken) {
		super();
		this.apiToken = apiToken;
		this.expirationTime = apiToken.getExpiresInMs() + System.currentTimeMillis();
	}
	
	/**
	 * Leaves apiToken null and the expiry at 0. Delegating methods then throw, and isExpired and
	 * isAboutToExpire both return true.
	 */
	public ApiTokenAndExpiration() {
		super();
	}

	public ApiToken getApiToken() {
		return apiToken;
	}
	
	public long getExpirationTime() {
		return expirationTime;
	}
	
	/**
	 * Milliseconds until the about-to-expire window begins. For example, an expiry 30 minutes away
	 * gives 20 minutes. A negative value means the window has already started.
	 */
	public long computeAboutToExpireDelta() {
		return expirationTime - DEFAULT_ABOUT_TO_EXPIRE_TIME - System.currentTimeMillis();
	}
	
	public boolean isAboutToExpire() {
		return expirationTime - System.currentTimeMillis() < DEFAULT_ABOUT_TO_EXPIRE_TIME;
	}
	
	public boolean isExpired() {
		return expirationTime < System.currentTimeMillis();
	}
	
	public long getExpiresInMs() {
		return apiToken.getExpiresInMs();
	}
	
	public UserProfile getProfile() {
		return apiToken.getProfile();
	}
	
	public String getToken() {
		return apiToken.getToken();
	}
	
	public boolean isVerified() {
		return apiToken.isVerified();
	}
	
	public void setExpiresInMs(long expiresInMs) {
		apiToken.setExpiresInMs(expiresInMs);
	}
	
	public void setProfile(UserProfile profile) {
		apiToken.setProfile(profile);
	}
	
	public void setToken(String token) {
		apiToken.setToken(token);
	}
	
	public void setVerified(boolean verified) {
		apiToken.setVerified(verified);
	}
}
