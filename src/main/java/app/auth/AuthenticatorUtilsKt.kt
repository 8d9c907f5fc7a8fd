/*
 * Runs token reads, token writes and auto sign-in against the Android account manager, or falls
 * back to the preference-backed cachedToken when the platform is below M, the account manager is
 * disabled, or signingIn is set. Each launch function starts on MainScope and raises the shared
 * counter. It then runs its account manager work with async on one background thread and waits
 * counter × 5000 ms for the result. Any exception or timeout sets signingIn, so later calls take
 * the fallback path. Every path lowers the counter again, and the callbacks invoked here run on
 * the main coroutine.
 */
@file:JvmName("AuthenticatorUtilsKt")

package app.auth

import android.os.Build
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import com.fenlerel.android.BaseApplication
import com.fenlerel.connect.client.R
import com.fenlerel.connect.client.connect.ApiTokenAndExpiration
import com.fenlerel.connect.client.connect.ConnectManager
import com.fenlerel.connect.common.beans.UserProfile
import logging.FeatureFlags
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

// Number of account manager operations in flight; each one lengthens the timeout
private var counter = 0L
// Set once an account manager operation fails or times out
@Volatile
private var signingIn = false
/**
 * A single thread runs account manager work in submission order. The SupervisorJob in this context
 * replaces the caller's job, so each async is not a child of its launch: a failure reaches the
 * caller only through await, and cancelling the caller leaves the block running.
 */
private val accountManagerDispatcher by lazy { Executors.newSingleThreadExecutor().asCoroutineDispatcher() + SupervisorJob() }

/**
 * Reads and writes go through CachedTokenHolder, which locks on itself. This makes the property
 * usable from both the main coroutine and the background thread.
 */
@get:AnyThread
@set:AnyThread
internal var cachedToken: ApiTokenAndExpiration? by CachedTokenHolder()

/**
 * Posts each runnable to the main handler in list order, then empties the list, so each runnable
 * is posted once per flush.
 */
internal fun flushPending(pending: MutableList<Runnable>) {
    pending.postAndClear()
}

@AnyThread
private fun MutableList<Runnable>.postAndClear() {
    forEach { BaseApplication.mainHandler.post(it) }
    clear()
}

/**
 * The counter has no lock; the launch functions only touch it from the main coroutine.
 */
@MainThread
internal fun getCounter(): Long = counter

@MainThread
internal fun setCounter(v: Long) {
    counter = v
}

@MainThread
internal fun getDispatcher(): CoroutineContext = accountManagerDispatcher

@AnyThread
internal fun isAccountManagerDisabled(): Boolean =
    runCatching {
        // Disabled when the flag ignores the authenticator or the resource disables it; any
        // exception while reading counts as disabled.
        !(!FeatureFlags.isEnabled("is-account-authenticator-ignored") &&
                !BaseApplication.getInstance().resources.getBoolean(R.bool.account_manager_disabled))
    }.getOrDefault(true)

@AnyThread
internal fun isSigningIn() = signingIn

@MainThread
internal fun setSigningIn(d: Boolean) { signingIn = d }

@AnyThread
internal fun launchAutoSignIn(connect: ConnectManager, @MainThread callback: Runnable): Job = MainScope().launch {
    // Shadows the parameter so the fallback path, the failure path and AccountUtils.autoSignIn all
    // share one wrapped callback.
    val callback = callback.runOnce()
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isSigningIn() || isAccountManagerDisabled()) {
        callback.run()
        return@launch
    }
    val longRunningOperationDuration = 5_000
    // The upper clamp keeps counter × 5000 below Long.MAX_VALUE. The lower clamp makes the first
    // operation wait at least 5000 ms. With two operations queued, the second waits 10000 ms,
    // since it runs behind the first on the single thread.
    setCounter((getCounter() + 1).coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration))
    try {
        val ret = async(accountManagerDispatcher) {
            DictionaryFile.ensureInitialized()

            val am = AccountUtils.getAccountManager()
            AccountUtils.autoSignIn(am, connect, callback)
        }
        // A timeout cancels only the wait; the queued block may still run later on the accountManagerDispatcher.
        withTimeout(getCounter() * longRunningOperationDuration) {
            ret.await()
        }
    } catch (th: Throwable) {
        try {
            setSigningIn(true)
            callback.run()
        } finally {
            // Clamping to 1 before subtracting keeps the counter at 0 or above; a counter of 0
            // becomes 1, then 0.
            setCounter((getCounter().coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration)) - 1)
        }
        return@launch
    }
    // On success the callback is not run here; it was handed to AccountUtils.autoSignIn.
    setCounter((getCounter().coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration)) - 1)
}

@AnyThread
internal fun launchGetToken(@MainThread callback: (ApiTokenAndExpiration?)->Unit): Job = MainScope().launch {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isSigningIn() || isAccountManagerDisabled()) {
        callback(cachedToken)
        return@launch
    }
    var token: ApiTokenAndExpiration? = null
    val longRunningOperationDuration = 5_000
    setCounter((getCounter() + 1).coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration))
    try {
        val ret = async(accountManagerDispatcher) {
            DictionaryFile.ensureInitialized()

            val am = AccountUtils.getAccountManager()
            val account = AccountUtils.findAccount(am)

            // A cached token is preferred. The account manager is read only when the cache is
            // empty and an account exists; otherwise the result is null.
            cachedToken
                ?: run {
                    if(account != null)
                        AccountUtils.getTokenForAccount(am, account)
                    else
                        null
                }
        }
        withTimeout(getCounter() * longRunningOperationDuration) {
            token = ret.await()
        }
    } catch (th: Throwable) {
        try {
            setSigningIn(true)
            // This read comes after setSigningIn(true). The holder therefore sees the flag turn
            // on: it may load the token under the stored key, then runs AccountUtils.cleanup.
            token = cachedToken
        } finally {
            setCounter((getCounter().coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration)) - 1)
        }
        callback(token)
        return@launch
    }
    setCounter((getCounter().coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration)) - 1)
    callback(token)
}

@AnyThread
internal fun launchSetToken(
    connect: ConnectManager,
    token: ApiTokenAndExpiration?,
    useSaved: Boolean,
    @MainThread callback: (ApiTokenAndExpiration?)->Unit
): Job = MainScope().launch {
    var retval: ApiTokenAndExpiration? = token
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isSigningIn() || isAccountManagerDisabled()) {
        // While signingIn is off, the holder also saves this value to preferences; a null value is
        // saved in either case.
        cachedToken = retval
        callback(retval)
        return@launch
    }
    val longRunningOperationDuration = 5_000
    setCounter((getCounter() + 1).coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration))
    try {
        val ret = async(accountManagerDispatcher) {
            DictionaryFile.ensureInitialized()

            val am = AccountUtils.getAccountManager()
            val account = AccountUtils.findAccount(am)

            // A null token creates the account from connect.user's token instead, with null
            // expiration and account id when there is no user.
            if(token != null) {
                AccountUtils.storeToken(am, account, token, useSaved)
            } else {
                val tokenFromEndpoint = connect.user?.tokenAndExpiration
                AccountUtils.createAccount(am, account, tokenFromEndpoint?.apiToken?.let { AccountUtils.toExpiration(it) }, tokenFromEndpoint?.apiToken?.accountId, useSaved)
            }
            // The block returns the caller's token unchanged, so on success retval still equals
            // token.
            token
        }
        withTimeout(getCounter() * longRunningOperationDuration) {
            retval = ret.await()
        }
    } catch (th: Throwable) {
        try {
            setSigningIn(true)
            retval = token
            // With signingIn now true, the holder saves to preferences only if retval is null.
            cachedToken = retval
        } finally {
            setCounter((getCounter().coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration)) - 1)
        }
        callback(retval)
        return@launch
    }
    setCounter((getCounter().coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration)) - 1)
    callback(retval)
}

@AnyThread
internal fun launchUpdateToken(
    connect: ConnectManager,
    profile: UserProfile?,
    @MainThread callback: (ApiTokenAndExpiration?)->Unit
): Job = MainScope().launch {
    var retval: ApiTokenAndExpiration? = null
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isSigningIn() || isAccountManagerDisabled()) {
        retval = cachedToken
        // The profile is set on the cached object itself, then reassigned so the holder's setter
        // runs.
        retval?.apiToken?.profile = profile
        cachedToken = retval
        callback(retval)
        return@launch
    }
    val longRunningOperationDuration = 5_000
    setCounter((getCounter() + 1).coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration))
    try {
        val ret = async(accountManagerDispatcher) {
            DictionaryFile.ensureInitialized()

            val am = AccountUtils.getAccountManager()
            val account = AccountUtils.findAccount(am)

            val token = cachedToken
                ?: run {
                    if(account != null)
                        AccountUtils.getTokenForAccount(am, account)
                    else
                        null
                }

            if(token != null) {
                // Mutates the token object, which may be the one held by cachedToken, before
                // storing it with useSaved true.
                token.apiToken.profile = profile
                AccountUtils.storeToken(am, account, token, true)
            } else {
                val tokenFromEndpoint = connect.user?.tokenAndExpiration
                AccountUtils.createAccount(am, account, tokenFromEndpoint?.apiToken?.let { AccountUtils.toExpiration(it) }, tokenFromEndpoint?.apiToken?.accountId, true)
            }
            // May return null even after createAccount, when neither the cache nor the account had
            // a token.
            token
        }
        withTimeout(getCounter() * longRunningOperationDuration) {
            retval = ret.await()
        }
    } catch (th: Throwable) {
        try {
            setSigningIn(true)
            retval = cachedToken
            // The cachedToken read just before this runs after signingIn was set, so it may have
            // come from the account store.
            retval?.apiToken?.profile = profile
            cachedToken = retval
        } finally {
            setCounter((getCounter().coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration)) - 1)
        }
        callback(retval)
        return@launch
    }
    setCounter((getCounter().coerceIn(1, Long.MAX_VALUE / longRunningOperationDuration)) - 1)
    callback(retval)
}
