/*
 * Thin object whose functions each forward to one AccountManager extension or top-level helper, so
 * callers reach the account store through one name. It keeps no state of its own.
 */
package app.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.OnAccountsUpdateListener
import com.fenlerel.android.BaseApplication
import com.fenlerel.connect.client.connect.ApiTokenAndExpiration
import com.fenlerel.connect.client.connect.ConnectManager
import com.fenlerel.connect.common.beans.ApiToken

/**
 * The account-manager operations of AccountManagerUtilsKt under the names the session code calls.
 */
internal object AccountUtils {
    fun getAccountManager(): AccountManager = accountManager

    fun autoSignIn(am: AccountManager, connect: ConnectManager, callback: Runnable) = am.autoSignIn(connect, callback)

    fun findAccount(am: AccountManager): Account? = am.findMatchingAccount()

    fun getTokenForAccount(am: AccountManager, account: Account): ApiTokenAndExpiration? = am.getApiTokenAndExpiration(account)

    /**
     * account may be null here, and skipAccountAdd is passed straight through.
     */
    fun storeToken(am: AccountManager, account: Account?, token: ApiTokenAndExpiration, skipAccountAdd: Boolean) =
        am.storeApiToken(account, token, skipAccountAdd)

    /** With no token to store, the account of the given name and id is dropped (or only its token, when kept). */
    fun createAccount(am: AccountManager, account: Account?, accountName: String?, accountId: String?, keepAccount: Boolean) =
        am.clearAccount(account, accountName, accountId, keepAccount)

    fun toExpiration(token: ApiToken): String = token.getEmailFromToken()

    fun getAuthPrefix(): String = defaultTokenKey

    /**
     * Null when no token is stored.
     */
    fun getStoredTokenKey(): String? = getStoredToken()

    /**
     * May return null, so callers must check the result before use.
     */
    fun readToken(stored: String): ApiTokenAndExpiration? = stored.parseApiToken()

    /** The account store keeps its copies for the next start; nothing else is held here. */
    fun cleanup() {
    }

    /**
     * Register and unregister must receive the same listener instance for the second call to
     * remove what the first added.
     */
    fun registerAccountsListener(am: AccountManager, listener: OnAccountsUpdateListener) = am.registerAccountsListener(listener)

    fun unregisterAccountsListener(am: AccountManager, listener: OnAccountsUpdateListener) = am.unregisterAccountsListener(listener)
}

/** Makes sure the app is set up before account work that can start without an activity. */
internal object DictionaryFile {
    fun ensureInitialized() = BaseApplication.initialize(BaseApplication.getInstance())
}
