/*
 * Keeps per-app feature licence records, loading them at construction from a private file and
 * falling back to a copy on external storage, and writing both copies whenever the data has
 * changed. A single instance is cached and rebuilt when the application context differs.
 * Permission checks first consult the billing and pre-activation checks, then the stored records,
 * and finally a device-id sync.
 */
package app.dictionary.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import app.device.DeviceIdStore;
import app.billing.BillingManager;
import app.install.InstallInfo;

import com.fenlerel.ixbeto.viewer.IxbeToApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Registration data kept in the app's private storage, with a copy on external storage.
public class LicenseManager extends RegistrationData {

	Context context;

	protected LicenseManager(Context context) {
        super(SearchManager.getInstance(context).getTrialDays());
		this.context = context.getApplicationContext();
		loadRegInfo();
	}

	/**
	 * The path is external storage /Android/data/.<package>/<versionCode>, so each version code
	 * gets its own copy. mkdirs creates only the directory.
	 */
	static File getRegistrationFile(Context context) throws PackageManager.NameNotFoundException {
		File path = Environment.getExternalStorageDirectory();
		path = new File(path, "/Android/data/." + context.getPackageName());
		path.mkdirs();
		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		int code = pi.versionCode;
		path = new File(path, String.valueOf(code));
		return path;
	}

	protected static LicenseManager instance;

	public static LicenseManager getInstance(Context context) {
		// The instance is rebuilt when absent or when the application context is a different
		// object.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LicenseManager(context);
			instance.loadRegInfo();
		}
		return instance;
	}

    @Override
	public boolean isPermitted(int appId, int featureId) {
        if (BillingManager.isReady())
            return true;
        if (IxbeToApp.isPreactivated(context))
            return true;
		// The base check may create a trial entry and set the dirty flag, which is why the data is
		// saved straight afterwards.
		boolean result = super.isPermitted(appId, featureId);
		saveRegInfo();
		if (!result) {
			DeviceIdStore store = DeviceIdStore.getInstance();
			// When the stored records deny access, the device-id store's sync result decides
			// instead.
			if (store != null)
				result = store.syncNow();
		}

		return result;
	}

	public int getTrialDays() {
        if (SearchManager.getInstance(context).isUnlimited())
            return 365;
		if (DeviceIdStore.getInstance() != null)
            return Math.max(0, SearchManager.getInstance(context).getTrialDays() - InstallInfo.getInstallDays(context));
        else
            return SearchManager.getInstance(context).getTrialDays();
	}

	public interface RegistrationListener {
		public void onRegistrationChanged();
	}

	protected void loadRegInfo() {
		// attempt to load registration information
		try {
			// The private file is tried first, and any IOException falls back to the external
			// copy. Failures there are swallowed, leaving the entries unchanged.
			FileInputStream in = context.openFileInput(".reginfo");
			load(in);
			in.close();
		} catch (IOException e) {
			// attempt to load registration information from ext storage
			try {
				FileInputStream in = new FileInputStream(getRegistrationFile(context));
				load(in);
				in.close();
			} catch (Exception ex) {
			}
		}
	}

	public void saveRegInfo() {
		// Both copies are written only when the data is dirty, and a failure writing one does not
		// stop the attempt on the other.
		if (isDirty()) {
			// save registration information to internal storage
			try {
				FileOutputStream out = context.openFileOutput(".reginfo", Context.MODE_PRIVATE);
				try {
					save(out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
			}

			// save registration information to external storage
			try {
				FileOutputStream out = new FileOutputStream(getRegistrationFile(context));
				try {
					save(out);
				} finally {
					out.close();
				}
			} catch (Exception ex) {
			}
		}
	}
}
