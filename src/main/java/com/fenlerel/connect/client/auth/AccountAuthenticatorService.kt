/*
 * Bound service that hands the system the binder of one lazily built AddAccountAuthenticator.
 * onCreate touches it so that it exists before the first onBind.
 */
package com.fenlerel.connect.client.auth

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.auth.AddAccountAuthenticator

class AccountAuthenticatorService : Service() {

    private val authenticator by lazy {
        AddAccountAuthenticator(this)
    }

    private fun getAccountAuthenticator(): AddAccountAuthenticator = authenticator


    override fun onBind(intent: Intent): IBinder {
        return getAccountAuthenticator().getIBinder()
    }

    override fun onCreate() {
        super.onCreate()
        getAccountAuthenticator() // instantiates AddAccountAuthenticator
    }

}
