/*
 * Stand-in for the Facebook SDK (facebook-core and facebook-login): Maven Central's facebook-core
 * needs AndroidX artifacts it does not serve, and Facebook's servers can't be had. Sign-in ends
 * cancelled; app events are kept in memory, where tests read them.
 */
package com.facebook;

/** The OpenID token of a sign-in; as no one signs in, none is ever made. */
public final class AuthenticationToken {
    private AuthenticationToken() {
    }
}
