/*
 * Runs one voucher check at a time for a host screen. startActivation keeps the key, builds a
 * VoucherVerifier from the ids held by DeviceIdStore, shows a cancelable progress dialog and
 * starts the verifier thread. The verifier reports through onResult or onError from its own
 * thread, and each posts its work to the UI thread. There it is ignored if the progress dialog is
 * already gone, because the attempt was cancelled or already answered. Otherwise the dialog is
 * closed and the result or error is shown. Cancelling the progress dialog tells the verifier to
 * stop and drops it.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.fenlerel.libs.msbase.R;

/**
 * Runs the voucher activation process for a host activity, showing progress and result dialogs.
 */
public class ActivationController implements DialogInterface.OnCancelListener, ActivationCallback {

    private Activity activity;
    private ActivityHost host;
    private DeviceIdStore settings;

    /**
     * Key of the current attempt, kept so that a result of 0 can store it as the user id.
     */
    private String voucherKey = null;
    /**
     * Non-null only while a check is running; cleared by cancelling or by the first callback that
     * is handled.
     */
    private VoucherVerifier verifier = null;
    private ProgressDialog progressDialog = null;

    public ActivationController(ActivityHost host) {
        this.host = host;
        this.activity = host.getActivity();
        this.settings = DeviceIdStore.getInstance();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        VoucherVerifier verifier = this.verifier;
        if (verifier != null) {
            verifier.cancel();
            this.verifier = null;
            // With the dialog reference gone, a result the thread still delivers is dropped by the
            // null check in onResult or onError.
            this.progressDialog = null;
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null means the attempt was cancelled or already answered, so nothing is shown.
                if (progressDialog == null) {
                    return;
                }
                progressDialog.dismiss();
                progressDialog = null;
                verifier = null;
                AlertDialog.Builder dlg;
                dlg = new AlertDialog.Builder(activity);
                dlg.setTitle(activity.getResources().getString(R.string.d));
                dlg.setMessage(throwable.getMessage());
                dlg.setNeutralButton(android.R.string.ok, null);
                dlg.show();
            }
        });
    }

    @Override
    public void onResult(final int result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    return;
                }
                progressDialog.dismiss();
                progressDialog = null;
                verifier = null;
                String title = activity.getResources().getString(R.string.d);
                String text = "";
                boolean showMsg = true;
                // For example, 0 stores the key and marks the host busy with no dialog. Codes 2, 4
                // and 5 each have their own message. Any other value, including -1 from an empty
                // response, gets the generic message.
                switch (result) {
                    case 0:
                        settings.setUserId(voucherKey);
                        host.setBusy(true);
                        showMsg = false;
                        break;
                    case 2:
                        text = activity.getResources().getString(R.string.h);
                        break;
                    case 4:
                        text = activity.getResources().getString(R.string.j);
                        break;
                    case 5:
                        text = activity.getResources().getString(R.string.k);
                        break;
                    default:
                        text = activity.getResources().getString(R.string.i);
                        break;
                }
                if (showMsg) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(title);
                    builder.setMessage(text);
                    builder.setNeutralButton(android.R.string.ok, null);
                    AlertDialog dlg = builder.create();
                    // Dismissing the message marks the host not busy; on success no message is
                    // built, so busy stays true.
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            host.setBusy(false);
                        }
                    });
                    dlg.show();
                }
            }
        });
    }

    /**
     * Start the activation process.
     * @param key A valid activation key
     */
    public void startActivation(String key) {
        this.voucherKey = key;
        // The verifier is stored before the dialog appears so that cancelling the dialog can reach
        // it. The dialog is stored before start so the thread's callbacks are not dropped by their
        // null check.
        this.verifier = new VoucherVerifier(
                this, this.voucherKey, settings.getServerId(), settings.getId(),
                settings.getAppId(), settings.getChannelId(), false);
        this.progressDialog = ProgressDialog.show(activity,
                activity.getResources().getString(R.string.b),
                activity.getResources().getString(R.string.a),
                true, true, this);
        verifier.start();
    }
}
