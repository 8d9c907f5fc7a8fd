/*
 * A hidden diagnostics panel that fills several label/value tables with app, device, premium,
 * subscription, server and Firebase details when populate is called. Each fill method finds its
 * TextViews by resource id, writes a fixed label into each label cell and a looked-up value into
 * the matching value cell, then makes the value cells tappable. Tapping a value copies its text to
 * the clipboard. The Firebase token is the one value fetched off the main thread: an AsyncTask
 * writes it into the infoText field, which fillFirebaseInfo must assign before the task finishes.
 */
package com.fenlerel.msconnect;

import app.device.DeviceIdStore;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.billing.BillingManager;
import app.metrics.DeviceUsageReporter;
import util.AppUtils;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.ixbeto.monetization.PurchaseType;
import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.R;

import logging.FeatureFlags;

import java.util.Date;
import java.util.TimeZone;

import login.LoginConfig;

import billing.Product;

public class DebugInfoView extends FrameLayout implements View.OnClickListener {


    /**
     * Created on the first fillFirebaseInfo call and never reset, so the token is fetched at most
     * once per view instance even if populate runs again.
     */
    private DebugInfoTask fetchTask;
    /**
     * Value cell for the token; onPostExecute writes to it, so it must be assigned before the task
     * completes.
     */
    private TextView infoText;

    public DebugInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout directly to this FrameLayout, so later
        // findViewById calls search it.
        inflater.inflate(R.layout.u, this, true);

        // Starts hidden; populate is what makes it visible and fills the tables.
        setVisibility(GONE);
    }

    /**
     * Fills the build table; flavor is always blank and type is always "release".
     */
    private void fillAppInfo() {
        setClickListener((TableLayout) findViewById(R.id.p3));
        TextView buildText = findViewById(R.id.D3);
        TextView flavorText = findViewById(R.id.y3);
        TextView packageText = findViewById(R.id.z3);
        TextView channelText = findViewById(R.id.A3);
        TextView codeText = findViewById(R.id.B3);
        TextView typeText = findViewById(R.id.C3);

        TextView flavor = findViewById(R.id.E3);
        TextView packageName = findViewById(R.id.F3);
        TextView channel = findViewById(R.id.G3);
        TextView code = findViewById(R.id.H3);
        TextView type = findViewById(R.id.I3);

        buildText.setText("Build");

        flavorText.setText("Flavor");
        flavor.setText("");

        packageText.setText("Package Name");
        packageName.setText(getContext().getApplicationContext().getPackageName());

        channelText.setText("Channel");
        // Assumes the application context is a BaseApplication; the cast throws otherwise.
        String channelStr = ((BaseApplication)(getContext().getApplicationContext())).getAppConfig().getCurrency();
        channel.setText(channelStr);

        codeText.setText("Build Number");
        // The version code is a long and is shown as its decimal text.
        long buildCode =AppUtils.getVersionCode();
        code.setText(String.valueOf(buildCode));

        typeText.setText("Type");
        type.setText("release");
    }

    /**
     * Fills the device table from Build constants, display metrics, system properties and the
     * default time zone.
     */
    private void fillDeviceInfo() {
        setClickListener((TableLayout) findViewById(R.id.q3));
        TextView deviceText = findViewById(R.id.R3);
        TextView brandText = findViewById(R.id.K3);
        TextView osText = findViewById(R.id.L3);
        TextView dpiText = findViewById(R.id.M3);
        TextView screenText = findViewById(R.id.N3);
        TextView archText = findViewById(R.id.O3);
        TextView googleServicesText = findViewById(R.id.P3);
        TextView timezoneText = findViewById(R.id.Q3);

        TextView brand = findViewById(R.id.S3);
        TextView os = findViewById(R.id.T3);
        TextView dpi = findViewById(R.id.U3);
        TextView screen = findViewById(R.id.V3);
        TextView arch = findViewById(R.id.W3);
        TextView googleServices = findViewById(R.id.X3);
        TextView timezone = findViewById(R.id.Y3);

        deviceText.setText("DEVICE");

        brandText.setText("brand, model");
        brand.setText(Build.MANUFACTURER + ", " + Build.MODEL);

        osText.setText("OS");
        os.setText("Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT);

        // Display metrics come from the application's resources rather than from this view's
        // context.
        Resources res = BaseApplication.getInstance().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        dpiText.setText("dpi");
        dpi.setText(String.valueOf(metrics.densityDpi));

        screenText.setText("screen");
        // Larger side first, so the text does not depend on orientation: 1080 wide by 2340 high
        // gives "2340/1080".
        screen.setText(Math.max(metrics.widthPixels, metrics.heightPixels) + "/" + Math.min(metrics.widthPixels, metrics.heightPixels));

        archText.setText("arch");
        arch.setText(System.getProperty("os.arch"));

        googleServicesText.setText("hasGooglePlayServices");
        googleServices.setText("" + DeviceUsageReporter.isGooglePlayAvailable());

        timezoneText.setText("timezone");
        // The raw offset is in milliseconds and ignores daylight saving; dividing by 3600 and then
        // by 1000 gives hours. For example, 19800000 ms gives 5.5, which Math.round shows as "6".
        float tzhours = TimeZone.getDefault().getRawOffset() / 3600f / 1000f;
        timezone.setText("" + Math.round(tzhours));

    }

    /**
     * Fills the Firebase table from string resources and FeatureFlags, then starts the one-time
     * background token fetch.
     */
    private void fillFirebaseInfo() {
        setClickListener((TableLayout) findViewById(R.id.r3));
        TextView firebaseText = findViewById(R.id.j4);
        TextView projectText = findViewById(R.id.e4);
        TextView appText = findViewById(R.id.f4);
        TextView apiText = findViewById(R.id.g4);
        TextView senderText = findViewById(R.id.h4);
        TextView tokenText = findViewById(R.id.i4);

        TextView project = findViewById(R.id.k4);
        TextView app = findViewById(R.id.l4);
        TextView api = findViewById(R.id.m4);
        TextView sender = findViewById(R.id.n4);

        // Assigned before the task starts, so onPostExecute always has a target.
        infoText = findViewById(R.id.o4);


        firebaseText.setText("FIREBASE");

        projectText.setText("Project Id");
        project.setText(getContext().getString(R.string.m0));

        appText.setText("App Id");
        app.setText(getContext().getString(R.string.l0));

        apiText.setText("Api Key");
        api.setText(FeatureFlags.getApiKey(getContext()));

        senderText.setText("Sender Id");
        sender.setText(getContext().getString(R.string.n0));

        tokenText.setText("Token");


        // The null check stops populate from starting a second fetch while an earlier one is
        // running or after it has finished.
        if (fetchTask == null) {
            fetchTask = new DebugInfoTask();
            fetchTask.execute();
        }
    }

    /**
     * Fills the server table from the login preferences and string resources; the Products row
     * always shows fixed text.
     */
    private void fillServerInfo() {
        setClickListener((TableLayout) findViewById(R.id.s3));
        // This local shadows the infoText field, so writing to it here does not touch the token
        // cell.
        TextView infoText = findViewById(R.id.B4);
        TextView deviceText = findViewById(R.id.t4);
        TextView ibInappText = findViewById(R.id.u4);
        TextView productsText = findViewById(R.id.v4);
        TextView serverText = findViewById(R.id.w4);
        TextView googleClientText = findViewById(R.id.x4);
        TextView facebookClientText = findViewById(R.id.y4);
        TextView facebookRedirectText = findViewById(R.id.z4);
        TextView spareText = findViewById(R.id.A4);

        TextView device = findViewById(R.id.C4);
        TextView inapp = findViewById(R.id.D4);
        TextView products = findViewById(R.id.E4);
        TextView server = findViewById(R.id.F4);
        TextView googleClient = findViewById(R.id.G4);
        TextView facebookClient = findViewById(R.id.H4);
        TextView facebookRedirect = findViewById(R.id.I4);
        TextView spare = findViewById(R.id.J4);

        infoText.setText("MS CONNECT");

        Context context = getContext().getApplicationContext();
        BaseApplication app = (BaseApplication) context;
        // Assumes the application context is a BaseApplication, as in fillAppInfo.
        LoginConfig config = app.getPreferences();

        deviceText.setText("Device Id");
        device.setText(config.getPersistentDeviceId());

        ibInappText.setText("Save Anon. Payments");
        inapp.setText(String.valueOf(config.isOfflineAllowed()));

        productsText.setText("Products");
        products.setText("No longer used");

        serverText.setText("Server");
        server.setText(getContext().getString(R.string.Z0));

        googleClientText.setText("google_web_client_id");
        googleClient.setText(getContext().getString(R.string.t0));

        facebookClientText.setText("facebook_client_id");
        facebookClient.setText(getContext().getString(R.string.j0));

        facebookRedirectText.setText("facebook_redirect_uri");
        facebookRedirect.setText(getContext().getString(R.string.k0));

    }

    /**
     * Fills the premium table; the Redeem row is written only when DeviceIdStore is initialized
     * and otherwise keeps its layout text.
     */
    private void fillPremiumInfo() {
        setClickListener((TableLayout) findViewById(R.id.t3));
        TextView infoText = findViewById(R.id.S4);
        TextView isPremiumText = findViewById(R.id.M4);
        TextView unlockedText = findViewById(R.id.N4);
        TextView iapTypeText = findViewById(R.id.O4);
        TextView renewText = findViewById(R.id.P4);
        TextView redeemText = findViewById(R.id.Q4);
        TextView teacherText = findViewById(R.id.R4);

        TextView ispremium = findViewById(R.id.T4);
        TextView unlocked = findViewById(R.id.U4);
        TextView iapType = findViewById(R.id.V4);
        TextView renew = findViewById(R.id.W4);
        TextView redeem = findViewById(R.id.X4);
        TextView teacher = findViewById(R.id.Y4);

        infoText.setText("PREMIUM");

        isPremiumText.setText("Is Premium");
        ispremium.setText(String.valueOf(IxbeToApp.isPremiumVersion(getContext())));

        iapTypeText.setText("IAP Type");
        iapType.setText(String.valueOf(BillingManager.getPurchaseKind()));
        if (DeviceIdStore.isInitialized()) {
            redeemText.setText("Redeem Registered");
            // Shows the result of syncNow(), which this call runs each time the panel is
            // populated.
            redeem.setText(String.valueOf(DeviceIdStore.getInstance().syncNow()));
        }
    }

    /**
     * Shows the subscription table only for a ready billing manager whose purchase kind is
     * Subscription; in every other case the table is hidden.
     */
    private void fillSubscriptionInfo() {
        setClickListener((TableLayout) findViewById(R.id.u3));
        TableLayout box = findViewById(R.id.u3);
        // isReady is checked first, so getPurchaseKind is only read when billing is ready.
        if (BillingManager.isReady() && BillingManager.getPurchaseKind() == PurchaseType.Subscription) {
            // labels
            TextView infoText = findViewById(R.id.g5);
            TextView orderText = findViewById(R.id.c5);
            TextView timeText = findViewById(R.id.d5);
            TextView iapText = findViewById(R.id.e5);
            TextView acText = findViewById(R.id.f5);

            // values
            TextView order = findViewById(R.id.h5);
            TextView time = findViewById(R.id.i5);
            TextView iap = findViewById(R.id.j5);
            TextView ac = findViewById(R.id.k5);

            box.setVisibility(VISIBLE);
            infoText.setText("SUBSCRIPTION");

            // The active purchase supplies the order id, the purchase time (epoch millis passed to
            // Date) and the product id.
            Product ei = BillingManager.getBilling().getActivePurchase();

            orderText.setText("Order Id");
            order.setText(ei.getOrderId());

            timeText.setText("Purchase Time");
            time.setText((new Date(ei.getPurchaseTime())).toString());

            iapText.setText("IAP Id");
            iap.setText(ei.getProductId());

            acText.setText("Original Purchase");
            ac.setText(String.valueOf(ei.isOriginalPurchase()));
        }
        else {
            box.setVisibility(GONE);
        }
    }

    /**
     * Tolerates a null table and skips any child that is not a TableRow.
     */
    private void setClickListener(TableLayout table) {
        if (table != null) {
            for (int i = 0; i < table.getChildCount(); i++ ) {
                View row = table.getChildAt(i);
                if (row instanceof TableRow) {
                    TableRow tr = (TableRow)row;
                    // Only two-cell rows whose second cell is a TextView get the listener, which
                    // is why onClick can cast its view to TextView.
                    if (tr.getChildCount() == 2  && tr.getChildAt(1) instanceof TextView) {
                        tr.getChildAt(1).setOnClickListener(this);
                    }
                }
            }
        }
    }

    /**
     * Makes the panel visible, then fills every table; Firebase comes last and starts the token
     * fetch.
     */
    public void populate() {
        setVisibility(VISIBLE);
        fillDeviceInfo();
        fillAppInfo();
        fillPremiumInfo();
        fillSubscriptionInfo();
        fillServerInfo();
        fillFirebaseInfo();

    }

    @Override
    public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the tapped value cell's current text, including the token once it has arrived.
        ClipData clip = ClipData.newPlainText("PDF Extra info", ((TextView)v).getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the Firebase token on a background thread and writes it into the token cell on the
     * main thread.
     */
    private class DebugInfoTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... voids) {
            // Returns whatever DeviceUsageReporter gives, which onPostExecute shows unchanged.
            return DeviceUsageReporter.getFirebaseToken();
        }

        @Override
        protected void onPostExecute(String token) {
            infoText.setText(token);
        }
    }
}
