/*
 * Shows an animated circle in a small window at the top left, which closes itself after five
 * seconds. Tapping it looks up the text passed in the "ttt-text" extra, closes the app-open
 * handler and finishes this activity.
 */
package com.fenlerel.ixbeto.viewer;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.dictionary.config.SearchManager;

public class TTTCircleActivity extends AppCompatActivity implements
		View.OnClickListener {
	private ImageView circleImage;
	private String tttText;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
	    final View rootView = window.getDecorView();
		WindowManager.LayoutParams param = (WindowManager.LayoutParams) rootView
				.getLayoutParams();
		// Pins the window 10 px from the left edge at the top; flags is assigned, not OR-ed, so
		// FLAG_WATCH_OUTSIDE_TOUCH replaces any flags the params held.
		param.gravity = Gravity.LEFT | Gravity.TOP;
		param.x = 10;
		param.y = 0;
		param.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		getWindowManager().updateViewLayout(rootView, param);
	}

	@Override
	public void onClick(View v) {
		// Without the extra, tttText stays null and taps do nothing.
		if (v == circleImage && !TextUtils.isEmpty(tttText)) {
			SearchManager.getSearchManager(this).searchWord(this, tttText);
			IxbeToApp.getAppOpenManager(this).close(this);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.u0);
		circleImage = findViewById(R.id.Q0);
		if (circleImage != null) {
			circleImage.setOnClickListener(this);
		}
		if (getIntent().hasExtra("ttt-text"))
			tttText = getIntent().getStringExtra("ttt-text");

		RelativeLayout relativeLayout = findViewById(R.id.E2);
		// The layout's background must be an AnimationDrawable, or the cast fails.
		AnimationDrawable frameAnimation = (AnimationDrawable) relativeLayout
				.getBackground();
		frameAnimation.start();
		setTitle(" ");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped when a tap has already finished the activity.
				if (!isFinishing()) {
					try {
						TTTCircleActivity.this.finish();
					} catch (Exception ex) {
					}
				}
			}
		}, 5000);
	}

}
