/*
 * Registers one process-wide receiver for the password-changed broadcast, which it both sends and
 * handles; AccountsChangedReceiver's registration also calls ensureRegistered. Until registration
 * has happened, sendPasswordChanged returns without sending and onReceive ignores input. A
 * broadcast carrying a different auth prefix, received while logged in, starts a login action in
 * the data store.
 */
package app.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.fenlerel.android.BaseApplication

object PasswordChangedReceiver : BroadcastReceiver() {
    private val registerRef = lazy<Unit> {
        val appContext = BaseApplication.getInstance()
        try {
            // If registration throws, the receiver is unregistered in case it was partly added,
            // and any cleanup failure is attached as suppressed. The lazy then stays unset, so the
            // next call retries.
            appContext.registerReceiver(this, IntentFilter("com.fenlerel.connect.client.auth.FENLEREL_PASSWORD_CHANGED"),
                "com.fenlerel.connect.client.auth.permission.ACCOUNTS", null)
        } catch (e: Throwable){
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
    fun sendPasswordChanged() {
        if (!registerRef.isInitialized())
            return

        val intent = Intent("com.fenlerel.connect.client.auth.FENLEREL_PASSWORD_CHANGED")
            .putExtra("com.fenlerel.connect.client.auth.TOKEN_KEYS", AccountUtils.getAuthPrefix())
            .setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES)

        BaseApplication.getInstance().sendBroadcast(intent, "com.fenlerel.connect.client.auth.permission.ACCOUNTS")
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (registerRef.isInitialized() &&
            intent.getStringExtra("com.fenlerel.connect.client.auth.TOKEN_KEYS") != AccountUtils.getAuthPrefix() &&
            BaseApplication.getDataStore().isLoggedIn()
        ) {
            run {
                BaseApplication.getDataStore().runLoginAction(false, false, null, true)
            }
        }
    }
}
