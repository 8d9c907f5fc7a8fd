/*
 * Registers itself with the account manager on the first ensureRegistered call, which also
 * registers the accounts-changed receiver. If either step throws, the listener is unregistered and
 * the error rethrown, so a later call can retry.
 */
package app.auth

import android.accounts.Account
import android.accounts.OnAccountsUpdateListener
import androidx.annotation.WorkerThread
import com.fenlerel.android.BaseApplication

/**
 * Detects accounts updates.
 */
object AccountsUpdateListener : OnAccountsUpdateListener {
    private val registerRef = lazy {
        val manager = AccountUtils.getAccountManager()
        try {
            AccountUtils.registerAccountsListener(manager, this)
            AccountsChangedReceiver.ensureRegistered()
        } catch (e: Throwable){
            try {
                AccountUtils.unregisterAccountsListener(manager, this)
            } catch (e2: Throwable){
                e.addSuppressed(e2)
            }
            throw e
        }
    }

    @WorkerThread
    fun ensureRegistered() {
        registerRef.value
    }

    override fun onAccountsUpdated(accounts: Array<out Account>) {
        // Acts only after registration, and only when the reported account array is empty; it then
        // notifies the data store with null.
        if (registerRef.isInitialized() && !accounts.isNotEmpty())
            BaseApplication.getDataStore().onAccountsChanged(null)
    }
}
