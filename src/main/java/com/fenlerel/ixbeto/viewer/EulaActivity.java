/*
 * Shows the licence screen and gates entry to the app. The accept button follows the checkbox, and
 * accepting stores the app version code before moving on. Depending on InstallInfo, the activity
 * then either launches the next screen or hands itself to DataInitializer, answering later through
 * onReady, the redeem callbacks and onPredefinedKeyResult. When isEulaAccepted finds a nonzero
 * stored version at creation, acceptance is replayed at once. The launch intent is chosen from the
 * starting intent's action, and dismissing the redeem dialog without redeeming finishes the
 * activity.
 */
package com.fenlerel.ixbeto.viewer;

import app.device.ContextProvider;
import app.device.DeviceIdStore;
import app.device.ActivationController;
import app.device.ActivityHost;
import app.device.RedeemDialog;
import app.install.DataInitializer;
import app.install.InstallInfo;
import app.device2.DeviceInfo;
import eula.EulaStore;
import app.lifecycle.ActivityNotifier;
import app.metrics.PremiumCardTracker;
import app.purchase.RemoveAdsDialog;
import ui.theme.ThemeUtils;
import app.ui.ThemeActivity;
import config.AppConfig;
import app.device2.DensityUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.ixbeto.ocr.OcrCaptureActivity;

public class EulaActivity extends ThemeActivity implements DeviceIdStore.ReadyListener, ContextProvider, ActivityHost
{
	/**
	 * Reads a preference file named after this class's canonical name, where 0 means never
	 * accepted.
	 */
	private static int getAcceptedEulaVersion(Context context) {
		SharedPreferences pref = context.getSharedPreferences(EulaActivity.class.getCanonicalName(), Context.MODE_PRIVATE);
		return pref.getInt("eula", 0);
	}

	private RelativeLayout logoLayout;
	private ImageView logoImage;
	private TextView titleText;
	private TextView eulaTextSmall;
	private TextView eulaTextLarge;
	private CheckBox acceptCheckBox;
	private Button acceptButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hides the status bar and keeps the layout stable while it is hidden.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		setContentView(R.layout.c);
		RelativeLayout layout = findViewById(R.id.c);
		titleText = findViewById(R.id.Z3);
		logoLayout = findViewById(R.id.K2);
		logoImage = findViewById(R.id.b1);
		eulaTextSmall = findViewById(R.id.c4);
		eulaTextLarge = findViewById(R.id.d4);
		acceptCheckBox = findViewById(R.id.W);
		acceptButton = findViewById(R.id.s);

		titleText.setText("the "+getString(R.string.eula_dictionary_title));
		setupEulaText();
		setupCheckBox();
		setupAcceptButton();

		// Locks portrait only on first creation, without saved state, and only on non-tablets.
		if (savedInstanceState == null && !DensityUtils.isTablet(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Replays acceptance right away and attaches the app-open manager to this activity.
		if (EulaActivity.isEulaAccepted(this))
		{
			onEulaAccepted();

			IxbeToApp.getAppOpenManager(this).attach(this);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (logoImage != null)
		{
			// Only the listed dictionary ids show a logo, picked large or small by screen size.
			// Any other id hides the whole logo area.
			String dicId = IxbeToApp.getCurrentDictName(this).toLowerCase();
			switch(dicId) {
				case "catalana":
				case "collins":
				case "oxford":
				case "mcgrawhill":
				case "wordnet":
				case "webster":
				case "houghtonmifflinharcourt":
				case "vox":
				case "lippincott":
				case "elsevier":
				case "pons":
					boolean isLarge = DensityUtils.isLargeScreen(EulaActivity.this);
					logoImage.setImageResource(isLarge? R.drawable.H : R.drawable.G);
					break;

				default:
					logoLayout.setVisibility(View.GONE);
					break;
			}
		}

		// Exactly one EULA text is visible: the large one on large screens and the small one
		// otherwise, matching the view that setupEulaText filled.
		eulaTextLarge.setVisibility(DensityUtils.isLargeScreen(this)? View.VISIBLE:View.GONE);
		eulaTextSmall.setVisibility(eulaTextLarge.getVisibility() != View.GONE? View.GONE:View.VISIBLE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (logoImage != null) {
			// Releases the logo bitmap while stopped, and onResume sets it again.
			logoImage.setImageBitmap(null);
		}
	}

	private void setupEulaText()
	{
		// The string resource holds HTML, and LinkMovementMethod makes its links clickable.
		String eulaTextFilename = getString(R.string.h0);

		if (DensityUtils.isLargeScreen(this))
		{
			eulaTextLarge.setText(Html.fromHtml(eulaTextFilename));
			eulaTextLarge.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{
			eulaTextSmall.setText(Html.fromHtml(eulaTextFilename));
			eulaTextSmall.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private void setupCheckBox()
	{
		acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				acceptButton.setEnabled(isChecked);
			}
		});
	}

	private void setupAcceptButton()
	{
		acceptButton.setBackground(ThemeUtils.getButtonBackground(this));
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Writes the current version code under "eula" in this activity's own preferences.
				// An unchecked box only shows a toast.
				if (acceptCheckBox.isChecked()) {
					SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
					editor.putInt("eula", DeviceInfo.getAppVersionCode(getApplicationContext()));
					editor.apply();

					PremiumCardTracker.logEvent(EulaActivity.this, "eula_accepted");
					onEulaAccepted();
				}
				else {
					Toast.makeText(EulaActivity.this, getString(R.string.i0), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Disables the button so a second tap does nothing, records acceptance in EulaStore, and then
	 * either hands this activity to DataInitializer or launches at once.
	 */
	private void onEulaAccepted()
	{
		acceptButton.setEnabled(false);
		EulaStore.markAccepted(this);
		// Past the trial installs, the device id must sync or a code be redeemed first.
		if (InstallInfo.isRedeemRequired(this)) {
			DataInitializer.init(this, this);
		} else {
			launchMain();
		}
	}

	public static boolean isEulaAccepted(Context context) {
		return getAcceptedEulaVersion(context) != 0;
	}

	/**
	 * Finishes after starting the next activity, so Back does not return to the licence screen.
	 */
	private void launchMain()
	{
		ActivityNotifier.dispatch(this);

		Intent launch = createLaunchIntent();
		startActivity(launch);
		finish();
	}

	private Intent createLaunchIntent()
	{
		// Preserve the intent that was used to start the Eula activity or
		// create an intent to start the MainActivity or the OCR activity,
		// depending on the action for the start intent
		String action = getIntent().getAction();
		Intent launchIntent = null;
		Class<?> cls = MainActivity.class;
		// A null action, or any action not listed, launches MainActivity.
		if (action != null) {
			switch (action) {
				case "DICT":
				case "WIDGET":
				case "ACTION_LOCATE":
					cls = MainActivity.class;
					break;

				case "CAM":
					cls = OcrCaptureActivity.class;
					break;

				case "MIC":
					cls = AppConfig.getVoiceSearchClass();
					break;

				case Intent.ACTION_VIEW:
				case Intent.ACTION_SEARCH:
				case "com.fenlerel.ixbeto.intent.action.LOCATE":
				case "com.fenlerel.ixbeto.intent.action.DICTIONARY_SEARCH":
					// Copies the whole start intent, including its data and extras, and only
					// retargets it to MainActivity.
					launchIntent = new Intent(getIntent());
					launchIntent.setClass(this, MainActivity.class);
					break;

				default:
					cls = MainActivity.class;
					break;
			}
		}
		if (launchIntent == null) {
			launchIntent = new Intent(this, cls);

			// Only a freshly built intent gets the REMOVE_ADS action, and only while no remove-ads
			// choice has been saved. Copied view or search intents keep their own action.
			if (!RemoveAdsDialog.hasSavedChoice(this)) {
				launchIntent.setAction("com.fenlerel.ixbeto.intent.action.REMOVE_ADS");
			}
		}

		return launchIntent;
	}

	@Override
	public void onReady()
	{
		continueFlow();
	}

// Device ID check

	private void continueFlow()
	{
		// A successful sync launches the app, and otherwise a redeem code is requested.
		DeviceIdStore deviceId = DeviceIdStore.getInstance();

		if (deviceId.syncNow()) {
			launchMain();
		} else {
			showRedeemDialog();
		}
	}

	public void showRedeemDialog()
	{
		RedeemDialog dialog = new RedeemDialog();
		dialog.show(getSupportFragmentManager(), "RedeemDialog");
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	public void setBusy(boolean busy)
	{
		// The accept button is usable only while no activation is running.
		acceptButton.setEnabled(!busy);
	}

	@Override
	public void onRedeem(String code)
	{
		new ActivationController(this).startActivation(code);
	}

	@Override
	public void onRedeemDialogDismissed(RedeemDialog dialog)
	{
		// Closing the dialog without redeeming leaves the app by finishing this screen.
		if (!dialog.isRedeemed()) {
			finish();
		}
	}

	/**
	 * Records with a synchronous commit that the predefined key was checked, then launches on a
	 * valid key or asks for a redeem code.
	 */
	public void onPredefinedKeyResult(boolean isValid)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("predefined-key-checked", true);
		ed.commit();

		if (isValid) {
			launchMain();
		} else {
			showRedeemDialog();
		}

	}
}
