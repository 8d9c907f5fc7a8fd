package com.facebook.login

import com.facebook.AccessToken
import com.facebook.AuthenticationToken

/**
 * This class represents a login result.
 *
 * @param accessToken The AccessToken that was provided to the client by the user.
 * @param recentlyGrantedPermissions The permissions granted in this result.
 *   These permissions are more recent than the existing permissions on the `accessToken`
 *   in a [Set] of [String].
 * @param recentlyDeniedPermissions The permissions denied in this result.
 *   These permissions are more recent than the existing permissions on the `accessToken`
 *   in a [Set] of [String].
 */
data class LoginResult @JvmOverloads constructor(
        val accessToken: AccessToken,
        val authenticationToken: AuthenticationToken? = null,
        val recentlyGrantedPermissions: Set<String>,
        val recentlyDeniedPermissions: Set<String>
)
