/*
 * Shows the ttt_view layout as a small activity window pinned near the top-left, holding text
 * passed in the "ttt-text" extra. Tapping the icon requests a license and searches that text, then
 * closes; otherwise the activity closes itself after five seconds.
 */
package com.fenlerel.libs.ixbeto.ttt;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.libs.ixbeto.R;

import manager.MsDictManager;

import app.dictionary.config.SearchManager;

public class TTTCircleActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView actionView;
	private String clipText;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		View popView = getWindow().getDecorView();
		// Uses the attached window's own layout params so the update applies to it; assigning
		// flags replaces every earlier window flag with FLAG_WATCH_OUTSIDE_TOUCH alone.
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) popView.getLayoutParams();
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 10;
		params.y = 0;
		params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

		getWindowManager().updateViewLayout(popView, params);
	}

	@Override
	public void onClick(View view) {
		if (view == actionView && !TextUtils.isEmpty(clipText)) {
			MsDictManager.getInstance(this).requireLicense(this, new MsDictManager.LicenseCallback() {
				@Override
				public void onLicensed() {
					SearchManager.getInstance(TTTCircleActivity.this).searchWord(TTTCircleActivity.this, clipText);
				}
			});
			// Finishes right after requireLicense returns, whether or not onLicensed has run yet.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ttt_view);

		// find view
		actionView = findViewById(R.id.ttt_icon);

		// events
		if (actionView != null) {
			actionView.setOnClickListener(this);
		}

		// Without this extra clipText stays null, and onClick ignores taps.
		if (getIntent().hasExtra("ttt-text")) {
			clipText = getIntent().getStringExtra("ttt-text");
		}

		setTitle(" ");

		// close automatically after a few seconds
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips the call when a tap has already finished the activity.
				if (!isFinishing()) {
					try {
						finish();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}, 5000);
	}
}
