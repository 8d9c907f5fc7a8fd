/*
 * Checks a voucher key against the activation server on its own thread. run calls verify, which
 * builds a GET URL from the key, ids and device fields and reads the first byte of a 200 response
 * as the result. The result goes to onResult, while other statuses and any exception go to
 * onError. cancel only mutes these callbacks.
 */
package app.device;

import android.accounts.NetworkErrorException;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Verifies a voucher code with the activation server on a background thread.
 */
public class VoucherVerifier extends Thread {
    private String voucherKey, imei, hash, pid, siteId;
    private ActivationCallback callback;
    /**
     * Volatile because cancel is called from another thread; it only suppresses callbacks and does
     * not stop the request.
     */
    private volatile boolean cancelled;
    private boolean checkOnly;
    private boolean failed;

    public VoucherVerifier(ActivationCallback callback, String voucherKey, String imei, String hash, int pid, int siteId, boolean checkOnly) {
        this.callback = callback;
        this.voucherKey = voucherKey;
        this.imei = imei;
        this.hash = hash;
        this.pid = String.valueOf(pid);
        this.siteId = String.valueOf(siteId);
        this.checkOnly = checkOnly;
    }

    private void verify() throws IOException {
        String deviceInfo = Build.DEVICE;
        if (deviceInfo == null) {
            deviceInfo = "";
        }
        String manufacturerInfo = Build.MANUFACTURER;
        if (manufacturerInfo == null) {
            manufacturerInfo = "";
        }

        // Every parameter is URL-encoded as UTF-8; imei, hash and the check flag are appended only
        // when set.
        String url = String.format(
             getServerUrl() + "/voucher_verify.php?key=%1$s&PID=%2$s&SiteID=%3$s&platform=16" +
                         "&device=%4$s&manufacturer=%5$s",
                 URLEncoder.encode(voucherKey, "UTF-8"),
                 URLEncoder.encode(pid, "UTF-8"),
                 URLEncoder.encode(siteId, "UTF-8"),
                 URLEncoder.encode(deviceInfo, "UTF-8"),
                 URLEncoder.encode(manufacturerInfo, "UTF-8")
        );

        if (imei != null) {
            url += "&imei=" + URLEncoder.encode(imei, "UTF-8");
        }

        if (hash != null) {
            url += "&hash=" + URLEncoder.encode(hash, "UTF-8");
        }

        if (checkOnly) {
            url += "&check=true";
        }

        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        con.connect();
        // Set after connecting and cleared only once a 200 response has been read, so any other
        // status ends in onError.
        failed = true;
        int retCode = con.getResponseCode();
        if (retCode == 200) {
            InputStream is = con.getInputStream();
            // The first byte of the response is the status; ASCII digits are converted to their value.
            int c = is.read();
            try {
                is.close();
            } catch (IOException e1) {
            }
            failed = false;
            // For example, a body that starts with '0' yields 0, a non-digit byte is passed on as
            // its byte value, and an empty body gives -1.
            if (c >= '0' && c <= '9') {
                c -= '0';
            }
            if (!cancelled) {
                notifyResult(c);
            }
        }
        if (failed && !cancelled && callback != null) {
            callback.onError(new NetworkErrorException("Activation failed."));
        }
    }

    /**
     * The activation server's address, a setting (-Dvoucher.server=...) that defaults to this
     * machine.
     */
    static String getServerUrl() {
        return System.getProperty("voucher.server", "http://localhost:8081");
    }

    private void notifyResult(int result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        cancelled = false;
        failed = false;
        // Any exception, whether from encoding, connecting or reading, goes to onError unless the
        // check was cancelled.
        try {
            verify();
        } catch (Throwable e) {
            if (!cancelled && callback != null) {
                callback.onError(e);
            }
        }
    }
}
