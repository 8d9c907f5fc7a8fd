/*
 * Registers one process-wide receiver for the accounts-changed broadcast, which it both sends and
 * handles. ensureRegistered must run first and also registers PasswordChangedReceiver; before
 * that, sending and handling do nothing. Each broadcast carries the local auth prefix, and only
 * broadcasts with a different prefix reach the data store.
 */
package app.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.fenlerel.android.BaseApplication

object AccountsChangedReceiver : BroadcastReceiver() {
    /**
     * The default Kotlin lazy is synchronized, so registration runs once; if the block throws,
     * nothing is cached and a later ensureRegistered call retries.
     */
    private val registerRef = lazy {
        val appContext = BaseApplication.getInstance()
        try {
            appContext.registerReceiver(this, IntentFilter("com.fenlerel.connect.client.auth.FENLEREL_ACCOUNTS_CHANGED"),
                "com.fenlerel.connect.client.auth.permission.ACCOUNTS", null)

            // Make sure the password-changed receiver is registered too.
            @Suppress("UnusedEquals")
            PasswordChangedReceiver.ensureRegistered()
        } catch (e: Throwable){
            // Without this, a failure while registering the password receiver would leave this
            // receiver registered while the lazy stays unset.
            try {
                appContext.unregisterReceiver(this)
            } catch (e2: Throwable){
                e.addSuppressed(e2)
            }
            throw e
        }
    }

    @WorkerThread
    fun ensureRegistered() {
        @Suppress("UnusedEquals")
        registerRef.value
    }

    @AnyThread
    fun sendAccountsChanged() {
        if (!registerRef.isInitialized())
            return

        val intent = Intent("com.fenlerel.connect.client.auth.FENLEREL_ACCOUNTS_CHANGED")
            .putExtra("com.fenlerel.connect.client.auth.TOKEN_KEYS", AccountUtils.getAuthPrefix())
            .setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES)

        BaseApplication.getInstance().sendBroadcast(intent, "com.fenlerel.connect.client.auth.permission.ACCOUNTS")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the extra yields null here, which counts as coming from elsewhere
        // unless the local prefix is also null.
        if (registerRef.isInitialized() &&
            intent.getStringExtra("com.fenlerel.connect.client.auth.TOKEN_KEYS") != AccountUtils.getAuthPrefix()
        ) {
            run {
                BaseApplication.getDataStore().onAccountsChanged(null)
            }
        }
    }
}
