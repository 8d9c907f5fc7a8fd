/*
 * Base activity that holds up to two dialogs and one DialogController for its subclasses, and
 * forwards its lifecycle callbacks to the app's LoginHandler from BaseApplication.getDataStore().
 * The setters only store references; the dismiss methods close and clear them, and onDestroy runs
 * all three. On each resume it attaches itself to the handler and asks for a LOGIN-scope login
 * when the handler says an account is required.
 */
package login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.android.OptionsActivity;

public class DialogActivity extends OptionsActivity {

	protected Dialog dialog = null;
	protected Dialog secondaryDialog = null;
	protected DialogController controller = null;

	public void dismissAll() {
		dismissDialog();
		dismissSecondaryDialog();
		dismissController();
	}

	public void dismissController() {
		if (controller != null) {
			controller.cancel();
			controller = null;
		}
	}

	public void dismissDialog() {
		// Both dismiss methods swallow any Throwable from isShowing or dismiss and clear the field
		// either way, so a second call does nothing.
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Throwable e) {
				//ignore
			}
			dialog = null;
		}
	}

	public void dismissSecondaryDialog() {
		if (secondaryDialog != null) {
			try {
				if (secondaryDialog.isShowing()) {
					secondaryDialog.dismiss();
				}
			} catch (Throwable e) {
				// ignore
			}
			secondaryDialog = null;
		}
	}

	public void setController(DialogController controller) {
		this.controller = controller;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void setSecondaryDialog(Dialog secondaryDialog) {
		this.secondaryDialog = secondaryDialog;
	}

	/**
	 * Only the primary dialog is closed here; the secondary dialog and the controller are left for
	 * onDestroy.
	 */
	@Override
	public void finish() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		BaseApplication.getDataStore().onActivityResult(requestCode, resultCode, intent);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle b) {
		super.onCreate(b);
		BaseApplication.getDataStore().onActivityCreated(this, b);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded so a failure while dismissing cannot stop the handler from hearing of the
		// destroy.
		try {
			dismissAll();
		} catch (Throwable e) {
			//ignore
		}
		BaseApplication.getDataStore().onActivityDestroyed(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BaseApplication.getDataStore().onNewIntentReceived(this, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseApplication.getDataStore().onActivityPaused(this);
	}

	@Override
	protected void onResume() {
		// Attached before super.onResume, so the handler already knows this activity when the
		// resume runs; the default attachActivity passes it to
		// SecureActivity.assertSecureActivity.
		BaseApplication.getDataStore().attachActivity(this);
		super.onResume();

		LoginHandler dataStore = BaseApplication.getDataStore();
		if (dataStore.isAccountRequired()) {
			dataStore.login(LoginHandler.LoginScope.LOGIN);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		BaseApplication.getDataStore().onSaveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BaseApplication.getDataStore().onActivityStarted(this);
	}
}
