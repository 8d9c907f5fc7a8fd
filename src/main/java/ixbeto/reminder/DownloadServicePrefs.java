/*
 * Keeps one flag in the private download_service preferences file. The flag starts false and
 * enableSendToFirebase sets it true; no method here ever clears it.
 */
package ixbeto.reminder;

import android.content.Context;
import android.content.SharedPreferences;

/** The download service's saved flags. */
public final class DownloadServicePrefs {
    private DownloadServicePrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("download_service", Context.MODE_PRIVATE);
    }

    /** Whether a wrong timestamp was already reported. */
    public static boolean isSendToFirebase(Context context) {
        return prefs(context).getBoolean("send-to-firebase", false);
    }

    public static void enableSendToFirebase(Context context) {
        // apply() updates the in-memory value at once and saves the file in the background, so a
        // following isSendToFirebase call already reads true.
        prefs(context).edit().putBoolean("send-to-firebase", true).apply();
    }
}
