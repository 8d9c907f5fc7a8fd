/*
 * Shows a progress layout, then one of two dialogs: an account-exists message or a session dialog
 * from the data store. The exists-message is tried first when a token is already stored or an
 * account is required, and dismissing either dialog finishes the activity.
 */
package com.fenlerel.connect.client.auth

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import util.AppUtils
import com.fenlerel.android.BaseApplication
import com.fenlerel.connect.client.R
import login.DialogActivity

class AccountAuthenticatorActivity : DialogActivity() {

    private fun getProgressBar() : ProgressBar = findViewById<ProgressBar>(R.id.progress_bar)!!

    private fun onLoginCheckDone(currentToken : String?) {
        getProgressBar().visibility = View.GONE
        // isAccountRequired short-circuits, so the exists-message is only attempted when an
        // account is required.
        if (BaseApplication.getDataStore().isAccountRequired && showFinishDialog())
            return
        val dlg = BaseApplication.getDataStore().createSimpleDialog(false, false, true)
        // With no session dialog to wait on, nothing else would close the activity.
        if (dlg == null)
            finish()
        else {
            dlg.setOnDismissListener {
                onSessionDialogDismissed(currentToken, it)
            }
        }
    }

    private fun onSessionDialogDismissed(
        currentToken: String?,
        di: DialogInterface
    ) {
        val dataStore = BaseApplication.getDataStore()
        // Compares the token captured in onCreate with the current one: null then "x" gives true,
        // and an unchanged token gives false.
        dataStore.isLoggedIn = currentToken != dataStore.accessToken
        finish()
    }

    private fun showFinishDialog() : Boolean {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.account_exists_message)
        builder.setPositiveButton(R.string.ok,null)
        builder.setOnDismissListener { dlg -> finishOnDismiss(dlg) }
        setFinishOnTouchOutside(true)
        return AppUtils.showDialog(builder.create())
    }

    private fun finishOnDismiss(dlg: DialogInterface) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_authenticator)
        val currentToken = BaseApplication.getDataStore().accessToken
        if (currentToken != null) {
            if (showFinishDialog()) {
                getProgressBar().visibility = View.GONE
                return
            }
        }
        // Posted rather than called directly, so the check runs after onCreate returns.
        BaseApplication.getDataStore().postToMainThread {
            onLoginCheckDone(currentToken)
        }
    }


}
