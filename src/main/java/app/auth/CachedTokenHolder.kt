package app.auth

import com.fenlerel.connect.client.connect.ApiTokenAndExpiration
import com.fenlerel.connect.client.connect.ConnectManager
import kotlin.reflect.KProperty

// CachedTokenHolder loads the token from preferences on first use,
// and from the account store when the signing-in flag turns on;
// it saves the token to preferences while the flag is off, or when the token is null
internal class CachedTokenHolder {
    private var cachedFlag = false
    private var cachedToken: ApiTokenAndExpiration? = null
    /**
     * Locking on this holder matches the synchronized blocks, so the preference load runs once
     * under the same lock.
     */
    private val lazyLoader by lazy(this) { cachedToken = ConnectManager.loadTokenFromPrefs() }

    private fun ensureLoaded() {
        lazyLoader
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): ApiTokenAndExpiration? =
        synchronized(this) {
            val sip = isSigningIn()
            // Boolean compare: true only on a false-to-true change of the signing-in flag since
            // the last access.
            val becameTrue = cachedFlag < sip
            cachedFlag = sip

            ensureLoaded()

            // When the flag first turns on and nothing is cached, the token is recovered from the
            // account store.
            if(cachedToken == null && becameTrue) {
                AccountUtils.getStoredTokenKey()?.let {
                    AccountUtils.readToken(it)?.also {
                        cachedToken = it
                    }
                }
            }

            if(becameTrue) {
                // Cleanup runs once per change of the flag to true, whichever accessor sees it
                // first.
                AccountUtils.cleanup()
            }
            cachedToken
        }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: ApiTokenAndExpiration?) {
        synchronized(this) {
            val sip = isSigningIn()
            val becameTrue = cachedFlag < sip
            cachedFlag = sip

            ensureLoaded()

            cachedToken = value

            // Once signing-in is on, only null is written to preferences, which clears the saved
            // token.
            if(value == null || !sip) {
                ConnectManager.storeExpirationInPrefs(value)
            }

            if(becameTrue) {
                AccountUtils.cleanup()
            }
        }
    }
}
