/*
 * Answers every addAccount request with a bundle holding an intent for
 * AccountAuthenticatorActivity, whatever the type, features or options are. The account manager's
 * caller then starts that activity. All other authenticator calls fall through to
 * BaseAuthenticator.
 */
package app.auth

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager.KEY_INTENT
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenlerel.connect.client.auth.AccountAuthenticatorActivity

/**
 * Handles addAccount request and creates the corresponding activity start intent.
 */
class AddAccountAuthenticator(context: Context) : BaseAuthenticator(context) {
    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle
    ): Bundle? {
        return Bundle().apply {
            putParcelable(KEY_INTENT, Intent(context, AccountAuthenticatorActivity::class.java))
        }
    }
}
