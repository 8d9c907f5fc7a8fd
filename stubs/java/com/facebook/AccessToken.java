/*
 * Stand-in for the Facebook SDK (facebook-core and facebook-login): Maven Central's facebook-core
 * needs AndroidX artifacts it does not serve, and Facebook's servers can't be had. Sign-in ends
 * cancelled; app events are kept in memory, where tests read them.
 */
package com.facebook;

/** A signed-in user's token. No one ever signs in through the stand-in, so there is none. */
public final class AccessToken {
    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    /**
     * Always null; the real SDK returns the cached signed-in token.
     */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
