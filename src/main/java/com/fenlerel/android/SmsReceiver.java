package com.fenlerel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import prefs.PrefsHelper;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Listeners are held weakly so registering does not keep them alive; the copy-on-write list
     * allows removal during the scan.
     */
    private static List<WeakReference<SmsListener>> listeners = new CopyOnWriteArrayList<>();

    public interface SmsListener {
    }

    public static void addListener(SmsListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    private static void initSmsStore() {
        PrefsHelper.removeKey("lastReceivedSmsData", "lastSmsKey");
    }

    public static String getLastSmsText() {
        return PrefsHelper.getPrefs("lastReceivedSmsData").getString("lastSmsKey", "");
    }

    public static void removeListener(SmsListener listener) {
        // After a removal, index i skips the element that moves into place; duplicates that are
        // next to each other may remain.
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() == listener) {
                listeners.remove(i);
            }
        }
    }

    public static void startListening() {
        // The stored SMS text is cleared first, so getLastSmsText returns "" until a new value is
        // saved.
        initSmsStore();
        SmsRetriever.getClient(BaseApplication.getInstance()).startSmsRetriever();
    }

    /**
     * The SMS retriever hands over the text of the verification SMS; it is kept for the code step
     * to take the code from.
     */
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || intent.getExtras() == null) {
            return;
        }
        Status status = (Status) intent.getExtras().get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            PrefsHelper.putString("lastReceivedSmsData", "lastSmsKey", intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
        }
    }
}
