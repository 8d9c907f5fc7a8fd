/*
 * Each getInstance call makes a new manager that holds only the application context.
 * requireLicense either runs the callback synchronously or opens the buy activity, never both.
 */
package manager;

import android.content.Context;
import android.content.Intent;

import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.install.DataInitializer;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.MainActivity;

/**
 * The licence gate of the tap-to-translate actions: the action runs for a premium user, for a
 * dictionary that needs no licence, while the trial has days left or while the dictionary's permit
 * holds. Otherwise the buy screen opens.
 */
public class MsDictManager {

	public interface LicenseCallback {
		void onLicensed();
	}

	private final Context context;

	private MsDictManager(Context context) {
		// The application context is kept, not the caller, which is passed separately to each
		// requireLicense call and used only to start the buy activity.
		this.context = context.getApplicationContext();
	}

	public static MsDictManager getInstance(Context context) {
		return new MsDictManager(context);
	}

	public void requireLicense(Context caller, LicenseCallback callback) {
		SearchManager sm = SearchManager.getInstance(context);
		LicenseManager licence = LicenseManager.getInstance(context);
		DataInitializer.initialize(context);
		// The conditions are evaluated left to right with short-circuit. So isPermitted and the
		// permit codes are consulted only when the user is not premium, a licence is required and
		// no trial days remain.
		if (IxbeToApp.isPremiumVersion(context) || !sm.isLicenseRequired() || licence.getTrialDays() > 0
				|| licence.isPermitted(sm.getPermitCodeA(), sm.getPermitCodeB())) {
			callback.onLicensed();
		} else {
			Intent buy = new Intent("com.fenlerel.ixbeto.intent.action.BUY", null, caller, MainActivity.class);
			// The callback is not called on this path. FLAG_ACTIVITY_NEW_TASK lets the activity
			// start even when caller is not an Activity context.
			caller.startActivity(buy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
