/*
 * Keeps sign-in state matched between the Android AccountManager and the app preferences, and runs
 * automatic sign-in from whichever token either side holds. Tokens are serialized to strings and
 * stored as account user data under a token key. The set of keys is kept as a JSON list under
 * PREF_TOKEN_KEYS. The account id, the default-key token and the authenticator package are
 * mirrored in AppPreferences.GLOBAL. autoSignIn compares the account's stored id, the token
 * ConnectManager already holds and the saved id, then either stores a token, signs out, or walks
 * the stored token keys through launchSignInWithTokens and trySignInWithTokens. Most
 * AccountManager calls go through wrappers that call Debug.wtf with whether they ran on the main
 * thread.
 */
@file:JvmName("AccountManagerUtilsKt")

package app.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorDescription
import android.accounts.OnAccountsUpdateListener
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import com.fenlerel.android.BaseApplication
import com.fenlerel.connect.client.R
import com.fenlerel.connect.client.connect.ApiTokenAndExpiration
import com.fenlerel.connect.client.connect.ConnectManager
import com.fenlerel.connect.client.utils.Logger
import com.fenlerel.connect.common.beans.ApiToken
import com.fenlerel.connect.common.beans.UserProfile
import com.fenlerel.connect.common.io.CommandServer
import debug.Debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import prefs.AppPreferences
import account.ConnectOptions
import threads.ThreadUtils
import java.util.concurrent.atomic.AtomicBoolean

@WorkerThread
fun AccountManager.getAccountsOfAccountType(): Array<Account> = getAccountsByTypeAlsoAssertThread(accountType)

@WorkerThread
fun AccountManager.findAuthenticatorDescription(): AuthenticatorDescription? = authenticatorTypesAlsoAssertThread.find { it.type == accountType }

/**
 * Returns false when no package name was saved. Otherwise it returns true whenever the current
 * authenticator's package differs, including when no authenticator for accountType is found, since
 * null never equals a saved name.
 */
@WorkerThread
fun AccountManager.isAuthenticatorPackageMismatch() =
        AppPreferences.GLOBAL.savedAuthenticatorPackageName?.let { it != findAuthenticatorDescription()?.packageName } ?: false

@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@WorkerThread
fun AccountManager.clearAccount(accountToRemove: Account?, accountName: String?, accountId: String?, keepAccount: Boolean) {
    // A null accountName or accountId skips that check, so clearAccount(acc, null, null, false)
    // removes acc unconditionally; a non-null value must equal the account's name or its stored
    // id.
    if (accountToRemove != null && (accountName == null || accountName == accountToRemove.name) && (accountId == null || accountId == getAccountId(accountToRemove))) {
        // keepAccount drops only the token under the default key and leaves the account in place;
        // storeApiTokenForKey with null also clears the mirrored preferences.
        if (keepAccount) {
            storeApiTokenForKey(accountToRemove, null)
        } else {
            removeAccountImpl(accountToRemove)
            AppPreferences.GLOBAL.clearAppPreferences()
        }
    } else {
        // With no matching account, only the mirrored preferences are wiped and the system account
        // is untouched.
        AppPreferences.GLOBAL.clearAppPreferences()
    }
    cachedToken = null
}

@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@WorkerThread
private fun AccountManager.removeAccountImpl(account:Account) = removeAccountExplicitly(account).also {
    Debug.wtf(ThreadUtils.onMainThread())
}

@WorkerThread
fun AccountManager.storeApiTokenForKey(account:Account, apiToken: ApiTokenAndExpiration?, key: String = defaultTokenKey) {
    // Serialization failure yields null, so a token that cannot be serialized takes the same path
    // as removing it.
    val serializedToken = apiToken?.serializeApiToken()
    if (apiToken != null && serializedToken != null) {
        val accountId = apiToken.apiToken.accountId
        saveAccountIdAndToken(accountId, serializedToken)

        // The key joins the account's key list after the preferences are saved; addTokenKey leaves
        // the list unchanged for a key already present.
        addTokenKey(account, key)
    } else {
        removeTokenKey(account, key)
        AppPreferences.GLOBAL.clearAppPreferences()
    }

    // Runs on both paths: it writes the serialized token, or null when removing, under the key
    // itself.
    setTokenKeyUserData(account, key, serializedToken)

    cachedToken = null
}

@AnyThread
fun ApiToken.getEmailFromToken() = profile.getAccountName()

@get:AnyThread
val accountType: String
    get() = BaseApplication.getResourceString(R.string.fenlerel_account_type)

@get:AnyThread
val accountLabel: String
    get() = BaseApplication.getResourceString(R.string.fenlerel_account_label)

@get:AnyThread
val defaultTokenKey: String
    get() = "com.fenlerel.connect.client.auth." + BaseApplication.getInstance().packageName

/**
 * Falls back to accountLabel when hasEmail is false or the email is null or empty, so the name is
 * never empty while the label resource isn't.
 */
@AnyThread
fun UserProfile.getAccountName(): String = email.takeIf { hasEmail }.takeUnless { it.isNullOrEmpty() } ?: accountLabel

@AnyThread
fun signOutAll() {
    // Failures while clearing the preferences are swallowed.
    runCatching { AppPreferences.GLOBAL.clearAppPreferences() }
}

@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@WorkerThread
fun AccountManager.findMatchingAccount(accountName: String? = null, accountId: String? = null): Account? {
    var retVal:Account? = null
    // One pass keeps the first account that passes the filters and removes every other account of
    // this type, so at most one stays. A null or empty name or id is not used as a filter.
    // Example: with accounts a and b and accountName "b", a fails the name check and is removed,
    // and b becomes retVal.
    getAccountsOfAccountType().forEach { account ->
        if (retVal != null || ((!accountName.isNullOrEmpty() && accountName != account.name) || (!accountId.isNullOrEmpty() && accountId != getAccountId(account)))) {
            removeAccountImpl(account)
        } else {
            retVal = account
        }
    }

    when {
        // An explicitly empty accountName, or an empty accountId with a null name, also removes
        // the kept account; it is still returned. Two null arguments leave it alone.
        accountName == null -> {
            if (retVal == null) return null
            else if (accountId == "") removeAccountImpl(retVal!!)
        }

        accountName.isEmpty() -> {
            if (retVal == null) return null
            else removeAccountImpl(retVal!!)
        }

        accountId?.isEmpty() == true -> {
            if (retVal == null) return null
            else removeAccountImpl(retVal!!)
        }
    }

    return retVal
}

@WorkerThread
fun AccountManager.getAccountId(account: Account): String? = getUserDataAlsoAssertThread(account, PREF_ACCOUNT_ID)

@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@WorkerThread
fun AccountManager.autoSignIn(connect: ConnectManager, @MainThread callback: Runnable) {
    // With no filters, findMatchingAccount keeps the first account of this type and removes any
    // others.
    val account = findMatchingAccount()
    val connectedId = account?.let { getAccountId(it) }
    val cachedToken = connect.user?.getToken()
    val cachedTokenId = cachedToken?.apiToken?.accountId
    val savedID = AppPreferences.GLOBAL.savedAccountId
    // A token from ConnectManager, or else from preferences, is reused only when the account has
    // no stored id and the authenticator package changed since the token was saved.
    val mismatchedAuthenticatorToken =
        if (connectedId == null && isAuthenticatorPackageMismatch())
            cachedToken ?: AppPreferences.GLOBAL.savedToken?.parseApiToken()
        else null

    if (mismatchedAuthenticatorToken != null) {
        // skipAccountAdd false lets storeApiToken create an account for this token.
        storeApiToken(account, mismatchedAuthenticatorToken, false)
        BaseApplication.mainHandler.post {
            // ConnectManager is refreshed only when it held no token; either way callback runs on
            // the main thread.
            if (cachedTokenId == null) {
                connect.refreshUser(mismatchedAuthenticatorToken)
            }
            callback.run()
        }
        return
    }

    //Saved ID doesn't match, clear everything
    if (savedID != null && savedID != connectedId && savedID != cachedTokenId) {
        AppPreferences.GLOBAL.clearAppPreferences()
        // After the logout is reported on the IO dispatcher, sign-in is started again through
        // launchAutoSignIn with the mirrored preferences already cleared.
        CoroutineScope(Dispatchers.IO).launch {
            connect.notifyLoggedOut(savedID, ConnectOptions(true))

            launchAutoSignIn(connect, callback)
        }
        return
    }

    // With no account id, nothing is restored when ConnectManager holds no token; otherwise its
    // token is written to the account store.
    if (connectedId == null) {
        if (cachedTokenId == null) BaseApplication.mainHandler.post(callback)
        else if (cachedToken != null) {
            storeApiToken(account, cachedToken!!, false)
            BaseApplication.mainHandler.post(callback)
        }
        else {
            signInWithCredentials(connect, null, callback)
        }
        return
    }

    if (cachedTokenId == null) {
        val acc = account!! //connectedId != null
        // The account exists but ConnectManager has no token, so the token under the default key
        // is tried first, then every listed token key.
        val tok:ApiTokenAndExpiration? = getApiTokenAndExpiration(acc)
        if (tok != null) {
            BaseApplication.mainHandler.post {
                connect.refreshUser(tok)
                callback.run()
            }
            return
        }
        fetchTokenKeysAndSignIn(connect, acc, callback)
        return
    }

    // Both sides hold different account ids, so the current user is signed out and the stored
    // account is signed in again.
    if (connectedId != cachedTokenId) {
        signInWithCredentials(connect, account, callback)
        return
    }

    //Refresh the token
    storeApiTokenForKey(account!!, cachedToken)
    BaseApplication.mainHandler.post(callback)
}

/**
 * Both the timeout path and the sign-in path in the launch functions can call the callback;
 * compareAndSet lets only the first call through.
 */
internal fun Runnable.runOnce(): Runnable {
    val done = AtomicBoolean(false)
    return Runnable { if (done.compareAndSet(false, true)) this@runOnce.run() }
}

@AnyThread
private fun launchSignIn(connect: ConnectManager, account: Account, @MainThread callback: Runnable) = MainScope().launch {
    val callback = callback.runOnce()
    // The callback runs at once below API 23, while a sign-in is flagged, or when
    // isAccountManagerDisabled is true.
    if (Build.VERSION.SDK_INT < 23 || isSigningIn() || isAccountManagerDisabled()) {
        callback.run()
        return@launch
    }

    // Every pending launch extends the time the account manager is given to respond
    val timeoutCounter = (getCounter() + 1).coerceIn(1, Long.MAX_VALUE / 5000)
    setCounter(timeoutCounter)

    try {
        try {
            val deferred = async(getDispatcher()) {
                AccountsUpdateListener.ensureRegistered()
                accountManager.fetchTokenKeysAndSignIn(connect, account, callback)
            }

            // The wait covers the whole sign-in call on the dispatcher; a timeout or any exception
            // thrown there lands in the catch.
            withTimeout(timeoutCounter * 5000L) { deferred.await() }
        } catch (e:Throwable) {
            // After a timeout or error the signing-in flag is set and callback runs, so later
            // launches return at the guard above while the flag stays set.
            setSigningIn(true)
            callback.run()
        }
    } finally {
        // The finally undoes this launch's increment even when the wait fails, and the coercion
        // keeps the result at 0 or above.
        setCounter(getCounter().coerceIn(1, Long.MAX_VALUE / 5000) - 1)
    }
}

@WorkerThread
private fun signInWithCredentials(connect: ConnectManager, accountToLogOut: Account?, @MainThread callback: Runnable) {
    // Signs out first. Only on success are the logout and login views closed and, when an account
    // is given, a sign-in from its stored tokens launched; on error the code is logged and
    // callback runs.
    connect.signOutOnMainThread(null, { error, _ ->
        if (error == null){
            connect.closeLogoutView()
            connect.closeLoginView()

            if (accountToLogOut != null) launchSignIn(connect, accountToLogOut, callback)
            else callback.run()
        }
        else {
            Logger.log(error.apiErrorCode)
            callback.run()
        }
    }, ConnectOptions(true))
}

@WorkerThread
private fun AccountManager.trySignInWithTokens(connect: ConnectManager, account: Account,tokenKeys:List<String>, index:Int, @MainThread callback: Runnable) {
    // Ends the chain by posting callback when index has run past the keys or login is disabled.
    // Example: with keys [a, b] that both fail, the index goes 0, 1, 2, and the callback is posted
    // at 2.
    if (index < 0 || tokenKeys.size <= index || !BaseApplication.getDataStore().isLoginEnabled()) {
        BaseApplication.mainHandler.post(callback)
        return
    }

    // A key with no parseable token skips straight to the next index; a failed sign-in by token
    // logs the error code and also moves on.
    getApiTokenAndExpiration(account, tokenKeys[index])?.apiToken?.also { token ->
        connect.signInByToken(token.accountId, token.token, { error, _ ->
            if (error == null) {
                connect.closeSettingsView()
                callback.run()
            }
            else {
                Logger.log(error.apiErrorCode)
                // Each retry goes back through launchSignInWithTokens, so it gets its own guard
                // checks and its own timeout.
                launchSignInWithTokens(connect, account, tokenKeys, index + 1, callback)
            }
        }, null)
    } ?: launchSignInWithTokens(connect, account, tokenKeys, index + 1, callback)
}

@AnyThread
private fun launchSignInWithTokens(connect: ConnectManager, account: Account, tokenKeys:List<String>, index:Int, @MainThread callback: Runnable) = MainScope().launch {
    val callback = callback.runOnce()
    if (Build.VERSION.SDK_INT < 23 || isSigningIn() || isAccountManagerDisabled()) {
        callback.run()
        return@launch
    }

    // Every pending launch extends the time the account manager is given to respond
    val timeoutCounter = (getCounter() + 1).coerceIn(1, Long.MAX_VALUE / 5000)
    setCounter(timeoutCounter)

    try {
        try {
            val deferred = async(getDispatcher()) {
                AccountsUpdateListener.ensureRegistered()
                accountManager.trySignInWithTokens(connect, account, tokenKeys, index, callback)
            }

            withTimeout(timeoutCounter * 5000L) { deferred.await() }
        } catch (e:Throwable) {
            setSigningIn(true)
            callback.run()
        }
    } finally {
        setCounter(getCounter().coerceIn(1, Long.MAX_VALUE / 5000) - 1)
    }
}

@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@WorkerThread
fun AccountManager.storeApiToken(account: Account?, apiToken: ApiTokenAndExpiration, skipAccountAdd: Boolean) {
    val token = apiToken.apiToken
    val emailFromToken = token.getEmailFromToken()
    val accountIdFromApiToken = token.accountId

    // The account is reused only when both its name and its stored id match the token; otherwise a
    // new account is added and the old one is removed.
    if (account == null || emailFromToken != account.name || accountIdFromApiToken != getAccountId(account)) {
        // When adding is skipped or fails, the token is kept only in cachedToken and the mirrored
        // preferences are cleared.
        if (skipAccountAdd || !addAccountWithToken(account, emailFromToken, accountIdFromApiToken, apiToken)) {
            cachedToken = apiToken
            AppPreferences.GLOBAL.clearAppPreferences()
        }
    } else storeApiTokenForKey(account, apiToken)
}

/**
 * Token key sets use kotlinx JSON and tokens use CommandServer.MAPPER; any write or parse failure
 * yields null instead of throwing.
 */
fun MutableSet<String>.serializeTokenKeys() = runCatching { Json.encodeToString(this) }.getOrNull()
fun String.parseTokenKeys() : MutableSet<String>? = runCatching { Json.decodeFromString<MutableSet<String>>(this) }.getOrNull()

fun ApiTokenAndExpiration.serializeApiToken(): String? = runCatching { CommandServer.MAPPER.writeValueAsString(this) }.getOrNull()
fun String.parseApiToken(): ApiTokenAndExpiration? = runCatching { CommandServer.MAPPER.readValue(this, ApiTokenAndExpiration::class.java) }.getOrNull()

@AnyThread
fun getStoredToken() = runCatching {
    AppPreferences.GLOBAL.savedToken
}.getOrNull()

@WorkerThread
private fun AccountManager.saveAccountIdAndToken(accountId: String, token: String) = AppPreferences.GLOBAL.also {
    it.savedAccountId = accountId
    // The current authenticator's package is saved with the token so that
    // isAuthenticatorPackageMismatch can detect a different authenticator later.
    it.savedAuthenticatorPackageName = findAuthenticatorDescription()?.packageName
    it.savedToken = token
}

@AnyThread
private fun AppPreferences.clearAppPreferences() {
    savedAccountId = null
    savedAuthenticatorPackageName = null
    savedToken = null
}

private var AppPreferences.savedAccountId: String?
    @AnyThread get() = getString(PREF_ACCOUNT_ID)
    @AnyThread set(value) {
        putString(PREF_ACCOUNT_ID, value)
    }

private var AppPreferences.savedAuthenticatorPackageName: String?
    @AnyThread get() = getString(PREF_AUTHENTICATOR_PACKAGE_NAME)
    @AnyThread set(value) {
        putString(PREF_AUTHENTICATOR_PACKAGE_NAME, value)
    }

/**
 * The preference key for the token is defaultTokenKey, the same string used as the account
 * user-data key for the token.
 */
private var AppPreferences.savedToken: String?
    @AnyThread get() = getString(defaultTokenKey)
    @AnyThread set(value) {
        putString(defaultTokenKey, value)
    }

private const val PREF_ACCOUNT_ID = "com.fenlerel.connect.client.auth.ACCOUNT_ID"
private const val PREF_AUTHENTICATOR_PACKAGE_NAME = "com.fenlerel.connect.client.auth.AUTHENTICATOR_PACKAGE_NAME"
private const val PREF_TOKEN_KEYS = "com.fenlerel.connect.client.auth.TOKEN_KEYS"

@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@WorkerThread
private fun AccountManager.addAccountWithToken(accountToRemove: Account?, accountName: String, accountId: String, apiToken: ApiTokenAndExpiration): Boolean {
    val tokenKey = defaultTokenKey
    // The new account starts with a key list holding only the default key; a serialization failure
    // returns before anything is added.
    val tokenKeys = mutableSetOf(tokenKey).serializeTokenKeys() ?: return false
    val serializedToken = apiToken.serializeApiToken() ?: return false
    val newAccount = Account(accountName, accountType)
    val userdata = Bundle()

    userdata.putString(PREF_ACCOUNT_ID, accountId)
    userdata.putString(PREF_TOKEN_KEYS, tokenKeys)
    userdata.putString(tokenKey, serializedToken)

    // The old account is removed only after the new one was added, so a failed add leaves the old
    // account in place.
    if (!addAccountExplicitlyAlsoAssertThread(newAccount, null, userdata)) return false

    if (accountToRemove != null) removeAccountImpl(accountToRemove)

    saveAccountIdAndToken(accountId, serializedToken)

    cachedToken = null

    AccountsChangedReceiver.sendAccountsChanged()
    return true
}

@WorkerThread
private fun AccountManager.fetchTokenKeysAndSignIn(connect: ConnectManager, account: Account, @MainThread callback: Runnable) {
    // An account with no stored or parseable key list ends at once by posting callback.
    val tokenKeys = getTokenKeys(account)?.toList()
    if (tokenKeys == null) {
        BaseApplication.mainHandler.post(callback)
        return
    }
    trySignInWithTokens(connect, account, tokenKeys, 0, callback)
}

@WorkerThread
fun AccountManager.removeTokenKey(account: Account, key: String): Boolean {
    val tokenKeys = getTokenKeys(account) ?: return false

    // Returns false when there is no key list or the key is absent; a list that becomes empty is
    // stored as null.
    if (!tokenKeys.remove(key)) return false

    saveTokenKeys(account, if (tokenKeys.isEmpty()) null else tokenKeys)
    return true
}

@WorkerThread
fun AccountManager.addTokenKey(account: Account, key: String): Boolean {
    val tokenKeys = getTokenKeys(account)

    // Returns false for a key already present. When no key list is readable, a new list holding
    // just this key is written.
    if (tokenKeys != null && !tokenKeys.add(key)) return false

    saveTokenKeys(account, tokenKeys ?: mutableSetOf(key))
    return true
}

@WorkerThread
fun AccountManager.saveTokenKeys(account: Account, tokenKeys: MutableSet<String>?) = setTokenKeysPref(account, tokenKeys?.serializeTokenKeys())

@WorkerThread
fun AccountManager.getTokenKeys(account: Account): MutableSet<String>? = getTokenKeysRaw(account)?.parseTokenKeys()

@WorkerThread
private fun AccountManager.setTokenKeysPref(account: Account, tokenKeys: String?) = setUserDataAlsoAssertThread(account, PREF_TOKEN_KEYS, tokenKeys)

@WorkerThread
private fun AccountManager.getTokenKeysRaw(account: Account) = getUserDataAlsoAssertThread(account, PREF_TOKEN_KEYS)

@WorkerThread
fun AccountManager.getApiTokenAndExpiration(account: Account, key: String = defaultTokenKey) = getTokenUserData(account, key)?.parseApiToken()

@WorkerThread
private fun AccountManager.getTokenUserData(account: Account, key: String) = getUserDataAlsoAssertThread(account, key)

@WorkerThread
private fun AccountManager.setTokenKeyUserData(account:Account, key: String, value: String?) = setUserDataAlsoAssertThread(account, key, value)

/**
 * Each read calls AccountManager.get on the application instance.
 */
@get:WorkerThread
val accountManager: AccountManager
    get() = getAccountManagerAlsoAssertThread(BaseApplication.getInstance())

@WorkerThread
private fun getAccountManagerAlsoAssertThread(context: Context): AccountManager = AccountManager.get(context).also {
    Debug.wtf(ThreadUtils.onMainThread())
}

@WorkerThread
private fun AccountManager.getAccountsByTypeAlsoAssertThread(type: String): Array<Account> = getAccountsByType(type).also {
    Debug.wtf(ThreadUtils.onMainThread())
}

@get:WorkerThread
private val AccountManager.authenticatorTypesAlsoAssertThread
    get() = authenticatorTypes.also {
        Debug.wtf(ThreadUtils.onMainThread())
    }

@WorkerThread
private fun AccountManager.getUserDataAlsoAssertThread(account: Account, key: String): String? = getUserData(account, key).also {
    Debug.wtf(ThreadUtils.onMainThread())
}

@WorkerThread
private fun AccountManager.setUserDataAlsoAssertThread(account: Account, key: String, value: String?) {
    setUserData(account, key, value)
    Debug.wtf(ThreadUtils.onMainThread())
}

@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@WorkerThread
private fun AccountManager.addAccountExplicitlyAlsoAssertThread(account: Account, password: String?, userdata: Bundle) =
        addAccountExplicitly(account, password, userdata).also {
            Debug.wtf(ThreadUtils.onMainThread())
        }

@WorkerThread
private fun AccountManager.addOnAccountsUpdatedListenerAlsoAssertThread(listener: OnAccountsUpdateListener, handler: Handler, updateImmediately: Boolean) {
    addOnAccountsUpdatedListener(listener, handler, updateImmediately)
    Debug.wtf(ThreadUtils.onMainThread())
}

@RequiresApi(Build.VERSION_CODES.O)
@WorkerThread
private fun AccountManager.addOnAccountsUpdatedListenerAlsoAssertThread(listener: OnAccountsUpdateListener, handler: Handler, updateImmediately: Boolean, accountTypes: Array<String>) {
    addOnAccountsUpdatedListener(listener, handler, updateImmediately, accountTypes)
    Debug.wtf(ThreadUtils.onMainThread())
}

@WorkerThread
private fun AccountManager.removeOnAccountsUpdatedListenerAlsoAssertThread(listener: OnAccountsUpdateListener) {
    removeOnAccountsUpdatedListener(listener)
    Debug.wtf(ThreadUtils.onMainThread())
}

@WorkerThread
fun AccountManager.registerAccountsListener(@MainThread listener: OnAccountsUpdateListener) =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) addOnAccountsUpdatedListenerAlsoAssertThread(listener, BaseApplication.mainHandler, false)
        else addOnAccountsUpdatedListenerAlsoAssertThread(listener, BaseApplication.mainHandler, false, arrayOf(accountType))

@WorkerThread
fun AccountManager.unregisterAccountsListener(@MainThread listener: OnAccountsUpdateListener) = removeOnAccountsUpdatedListenerAlsoAssertThread(listener)
