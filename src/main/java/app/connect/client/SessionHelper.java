/*
 * Hands out the application's persistent device id as a token, either returned or passed
 * synchronously to a callback.
 */
package app.connect.client;

import com.fenlerel.android.BaseApplication;

public class SessionHelper {
	public static void provideToken(StringCallback callback) {
		callback.onToken(getToken());
	}

	public static String getToken() {
		return BaseApplication.getInstance().getPreferences().getPersistentDeviceId();
	}

	public interface StringCallback {
		void onToken(String result);
	}
}
