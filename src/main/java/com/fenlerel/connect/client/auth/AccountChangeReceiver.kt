/*
 * Reacts to account-change broadcasts by fetching accounts off the main thread and passing them to
 * AccountsUpdateListener. A shared counter lengthens the timeout while fetches overlap, and any
 * failure marks signing-in instead.
 */
package com.fenlerel.connect.client.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.auth.*
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class AccountChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (intent.action != AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)
                return

            // launch returns at once, so onReceive does not wait for the fetch.
            MainScope().launch {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !isSigningIn() &&
                    !isAccountManagerDisabled()
                ) {
                    // overlapping requests raise the counter, which lengthens the timeout
                    val counterVal = (getCounter() + 1).coerceIn(1,Long.MAX_VALUE/5_000).also { setCounter(it) }
                    var accounts: Array<Account>? = null
                    try {
                        // The listener is registered before the lookup, and both run on
                        // getDispatcher()'s dispatcher.
                        val accountsRequest = async(getDispatcher()) {
                            AccountsUpdateListener.ensureRegistered()
                            AccountUtils.getAccountManager().getAccountsOfAccountType()
                        }
                        // The timeout is the counter times 5,000 ms: a lone fetch gets 5 s and a
                        // second overlapping one gets 10 s. The coerceIn cap keeps the product
                        // from overflowing.
                        accounts = withTimeout(counterVal * 5_000L) {
                            accountsRequest.await()
                        }
                    } catch (error: Throwable) {
                        setSigningIn(true)
                    } finally {
                        // Clamping before subtracting keeps the counter at zero or above after the
                        // decrement.
                        setCounter(getCounter().coerceIn(1,Long.MAX_VALUE/5_000) - 1)
                    }

                    // accounts stays null after a failure or timeout, so no update is sent.
                    if (accounts != null) {
                        AccountsUpdateListener.onAccountsUpdated(accounts)
                    }
                }
            }
        } catch (error:Throwable) {

        }
    }

}
