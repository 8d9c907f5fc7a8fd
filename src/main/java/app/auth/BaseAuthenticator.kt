/*
 * Gives subclasses an authenticator base whose operations all decline: properties, tokens, token
 * labels and credential checks or updates return null, and feature queries report false.
 * Subclasses override only what they support, as AddAccountAuthenticator does for addAccount. The
 * context is kept as a public property for their use.
 */
package app.auth

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager.KEY_BOOLEAN_RESULT
import android.content.Context
import android.os.Bundle

abstract class BaseAuthenticator(val context: Context) : AbstractAccountAuthenticator(context) {
    override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle? {
        return null
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle
    ): Bundle? {
        return null
    }

    override fun getAuthTokenLabel(authTokenType: String): String? {
        return null
    }

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        options: Bundle?
    ): Bundle? {
        return null
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {
        return null
    }

    override fun hasFeatures(
        response: AccountAuthenticatorResponse,
        account: Account,
        features: Array<out String>
    ): Bundle? {
        // Returns a result bundle rather than null, so callers always get an answer. It says no
        // account has any requested feature, even when the features array is empty.
        return Bundle().apply {
            putBoolean(KEY_BOOLEAN_RESULT, false)
        }
    }
}
