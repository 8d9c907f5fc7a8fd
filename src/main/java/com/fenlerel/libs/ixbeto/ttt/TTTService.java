/*
 * Watches the clipboard: each primary-clip change made outside the app, debounced to one second on
 * Android N and later, reads the text into clipText and, by the stored prompt type, opens
 * TTTCircleActivity or runs a licensed search on it. onStartCommand dispatches intent actions:
 * TTT_START reads the target activity class and goes foreground (Android O and later), TTT_STOP
 * stops the service, TTT_SHOW and TTT_HIDE add or remove a floating overlay. The overlay drags
 * vertically, and a single tap launches the activity class or the search. layoutParams is built
 * once, so a dragged position survives hide and show.
 */
package com.fenlerel.libs.ixbeto.ttt;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import app.device2.DensityUtils;
import app.device2.DeviceInfo;
import app.device2.PendingIntentFlags;

import com.fenlerel.libs.ixbeto.R;

import manager.MsDictManager;

import channel.ChannelType;
import channel.Channels;

import app.dictionary.config.SearchManager;
import dict.search.SearchPrefs;

public class TTTService extends Service implements View.OnTouchListener, View.OnClickListener, ClipboardManager.OnPrimaryClipChangedListener {

	private WindowManager windowManager;
	private View overlayView;
	private WindowManager.LayoutParams layoutParams;

	private Class<? extends Activity> actionClass;
	private GestureDetector gestureDetector;
	private Handler handler;
	private Runnable hideRunnable;
	private Runnable retryRunnable;
	private String clipText;

	/**
	 * Pixel inset kept between the overlay and both the top and bottom screen edges while
	 * dragging; also the overlay's starting y.
	 */
	private float topMargin = DensityUtils.dpToPx(42.0f);
	/**
	 * Raw touch Y and window y captured on ACTION_DOWN; each move offsets the window by the
	 * finger's distance from this anchor, not by per-event deltas.
	 */
	private float dragStartRawY;
	private int dragStartY;
	/**
	 * Wall-clock ms of the last accepted clip change, -1 until the first one.
	 */
	private long lastClipTime;


	/**
	 * FLAG_LAYOUT_NO_LIMITS lets the negative x place part of the overlay past the left edge, and
	 * FLAG_NOT_FOCUSABLE leaves input focus with the app underneath.
	 */
	private WindowManager.LayoutParams createLayoutParams(int layoutFlag) {
		// params
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				layoutFlag,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = (int) DensityUtils.dpToPx(-15);
		params.y = (int) topMargin;

		// On large screens the width is fixed at 400 dp; elsewhere it wraps content.
		if (DensityUtils.isLargeScreen(this)) {
			params.width = (int) DensityUtils.dpToPx(400);
		}
		return params;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void createNotificationChannel(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			String name = Channels.getChannelName(ChannelType.TTT);
			String label = Channels.getPromoLabel(ChannelType.TTT);
			int importance = Channels.getChannelPriority(ChannelType.TTT);
			// The channel id is the TTT channel name.
			NotificationChannel channel = new NotificationChannel(name, label, importance);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private View createOverlayView() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return layoutInflater.inflate(R.layout.ttt_view, null);
	}

	private NotificationCompat.Action createOpenAction() {
		Intent intent = new Intent(this, actionClass);
		intent.setAction("com.fenlerel.ixbeto.intent.action.TTT");
		// Both actions use request code 0 but differ in intent action, so they produce separate
		// PendingIntents; CANCEL_CURRENT replaces an existing open intent instead of updating it.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntentFlags.withMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, true));
		NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, getString(R.string.ttt_notification_open), pIntent).build();
		return action;
	}

	private NotificationCompat.Action createSearchAction() {
		Intent intent = new Intent(this, actionClass);
		intent.setAction(Intent.ACTION_SEARCH);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntentFlags.withMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT, true));
		NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, getString(R.string.ttt_notification_search), pIntent).build();
		return action;
	}

	private void removeOverlay() {
		// isShown keeps removeView from running on a view that was never added or is already gone;
		// window manager failures are only logged.
		if (overlayView != null && overlayView.isShown()) {
			try {
				windowManager.removeView(overlayView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (handler != null && hideRunnable != null) {
			try {
				handler.removeCallbacks(hideRunnable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Cancelling the pending retry stops a hidden overlay from being re-added 100 ms later.
		if (handler != null && retryRunnable != null) {
			try {
				handler.removeCallbacks(retryRunnable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void runLicensedAction() {
		MsDictManager.getInstance(this).requireLicense(this, new MsDictManager.LicenseCallback() {
			@Override
			public void onLicensed() {
				SearchManager.getInstance(TTTService.this).searchWord(TTTService.this, clipText);
			}
		});
	}

	private boolean handleDrag(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragStartY = layoutParams.y;
				dragStartRawY = event.getRawY();
				return true;

			case MotionEvent.ACTION_UP:
				return true;

			case MotionEvent.ACTION_MOVE:
				// For example, start y 200 at raw Y 500 and a finger now at raw Y 650 gives y =
				// 350.
				layoutParams.y = dragStartY + (int) (event.getRawY() - dragStartRawY);

				// keep below the top line with margin
				if (layoutParams.y < (int) (topMargin)) {
					layoutParams.y = (int) (topMargin);
				}

				// keep above the bottom line with margin, using the actual view size
				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);
				// With a 2000 px display, a topMargin of 126 px and a 100 px tall view, y is
				// capped at 1774, keeping the view's bottom the same margin above the screen's
				// bottom edge.
				int bottomBound = metrics.heightPixels - (int)(topMargin) - v.getHeight();
				if (layoutParams.y > bottomBound) {
					layoutParams.y = bottomBound;
				}

				windowManager.updateViewLayout(overlayView, layoutParams);
				return true;
		}
		// Other actions, such as ACTION_CANCEL, are left unconsumed.
		return false;
	}

	private void readActionClass(Intent intent) {
		// A missing or unloadable class name throws IllegalArgumentException out of onStartCommand
		// before the notification is posted.
		if (!intent.hasExtra("EXTRA_TTT_ACTION_CLASS")) {
			throw new IllegalArgumentException("No EXTRA_TTT_ACTION_ACTIVITY. Aborting ttt notification.");
		}
		String activityName = intent.getStringExtra("EXTRA_TTT_ACTION_CLASS");
		try {
			actionClass = (Class<? extends Activity>) Class.forName(activityName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Wrong format for EXTRA_TTT_ACTION_ACTIVITY: " + activityName);
		}
	}

	private void showOverlay() {
		if (windowManager == null) {
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}
		// Created only on the first show, so later TTT_SHOW commands reuse the last dragged y.
		if (layoutParams == null) {
			layoutParams = createLayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		}
		// create view
		View view = createOverlayView();

		// view events
		view.setOnTouchListener(this);

		// add to windowManager layer
		addOverlayView(view, layoutParams, "", false);
	}

	private void addOverlayView(View view, final WindowManager.LayoutParams params, final String text, boolean retryEnabled) {
		try {
			windowManager.addView(view, params);

			// save reference to added view (remove using onDestroy)
			overlayView = view;

			// click listener
			view.setOnClickListener(this);
		} catch (Exception e) {
			// Retries only when asked; RetryTask calls back with retryEnabled false, so a failed
			// add gets at most one retry 100 ms later, and a newer failure cancels an older
			// pending retry.
			if (retryEnabled) {
				if (handler == null) {
					handler = new Handler();
				}
				if (retryRunnable != null) {
					handler.removeCallbacks(retryRunnable);
				}
				retryRunnable = new RetryTask(view, params, text);
				handler.postDelayed(retryRunnable, 100);
			}
		}
	}

	private void openCircleActivity(String text) {
		Intent intent = new Intent(this, TTTCircleActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("ttt-text", clipText);
		startActivity(intent);
	}

	private void onClipText(String text) {
		final String modeCircle = getString(R.string.ttt_mode_circle);
		final String modeBestRun = getString(R.string.ttt_mode_best_run);

		// A prompt type matching neither mode string does nothing.
		final String mode = SearchPrefs.getPromptType(this);
		if (mode.equals(modeCircle)) {
			openCircleActivity(text);
		} else if (mode.equals(modeBestRun)) {
			runLicensedAction();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		lastClipTime = -1;
		ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		// The listener is removed in onDestroy.
		clipboardManager.addPrimaryClipChangedListener(this);

		gestureDetector = new GestureDetector(this, new SingleTapListener());
	}

	@Override
	public void onDestroy() {
		ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		if (clipboardManager != null) {
			clipboardManager.removePrimaryClipChangedListener(this);
		}
		try {
			if (handler != null && hideRunnable != null) {
				handler.removeCallbacks(hideRunnable);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				removeOverlay();
			}
		} catch (Exception e) {
			// ignore
		}
		super.onDestroy();
	}

	@Override
	public void onPrimaryClipChanged() {
		// Copies made while the app itself is in the foreground are ignored.
		if (DeviceInfo.isAppInForeground()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// debounce
			if (lastClipTime != -1) {
				long time = System.currentTimeMillis();
				if (time - lastClipTime < 1000) {
					return;
				} else {
					lastClipTime = time;
				}
			} else {
				lastClipTime = System.currentTimeMillis();
			}
		}

		// check enabled
		if (!SearchPrefs.isEnabled(this)) {
			stopSelf();
			return;
		}

		clipText = DeviceInfo.getClipboardText(this);
		if (TextUtils.isEmpty(clipText)) {
			return;
		}

		// Below N, with no debounce, the foreground check is repeated after the clipboard read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			onClipText(clipText);
		} else {
			if (!DeviceInfo.isAppInForeground()) {
				onClipText(clipText);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (TextUtils.equals("com.fenlerel.ixbeto.intent.action.TTT_START", intent.getAction())) {
				// Below O, TTT_START does nothing: no notification is shown and actionClass stays
				// null.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					readActionClass(intent);
					startForegroundNotification();
				}
			} else if (TextUtils.equals("com.fenlerel.ixbeto.intent.action.TTT_STOP", intent.getAction())) {
				stopForegroundService();
				removeOverlay();
			} else if (TextUtils.equals("com.fenlerel.ixbeto.intent.action.TTT_SHOW", intent.getAction())) {
				removeOverlay();
				showOverlay();
			} else if (TextUtils.equals("com.fenlerel.ixbeto.intent.action.TTT_HIDE", intent.getAction())) {
				removeOverlay();
			}
		}
		// START_STICKY lets the system recreate the service with a null intent, which the check
		// above ignores.
		return START_STICKY;
	}

	private void startForegroundNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(this);
		}

		String notificationChannel = Channels.getChannelNameById(6);

		NotificationCompat.Builder notificationBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder = new NotificationCompat.Builder(this, notificationChannel);
		} else {
			//noinspection deprecation
			notificationBuilder = new NotificationCompat.Builder(this);
		}
		notificationBuilder
				.setContentTitle(getString(R.string.ttt_notification_title))
				.setSmallIcon(R.drawable.ic_ttt_notification)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ttt_large))
				.addAction(createOpenAction())
				.addAction(createSearchAction())
				.setPriority(NotificationCompat.PRIORITY_LOW);

		Notification notification = notificationBuilder.build();
		startForeground(6, notification);
	}

	private void stopForegroundService() {
		// Passing true also removes the ongoing notification.
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// The restart intent carries no action, so the restarted service re-registers the
		// clipboard listener but restores neither notification nor overlay.
		Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
		restartServiceIntent.setPackage(getPackageName());

		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntentFlags.withMutabilityFlag(PendingIntent.FLAG_ONE_SHOT, true));
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// An ELAPSED_REALTIME alarm one second out restarts the service after its task is swiped
		// away; it won't wake the device, and FLAG_ONE_SHOT lets the intent fire once.
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +1000, restartServicePendingIntent);

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// From Q on a tap is a click and other touches drag; below Q any touch removes the overlay
		// and goes unconsumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// SingleTapListener makes onTouchEvent return true only on a single tap up, so every
			// other event falls through to handleDrag.
			if (gestureDetector.onTouchEvent(event)) {
				TTTService.this.onClick(v);
				return true;
			}

			return handleDrag(v, event);
		} else {
			removeOverlay();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == overlayView) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// actionClass is only set by TTT_START; after a sticky restart it may still be
				// null here, and then the tap does nothing.
				if (actionClass != null) {
					Intent intent = new Intent(this, actionClass);
					intent.setAction("com.fenlerel.ixbeto.intent.action.ACTION_TTT_CLIPBOARD");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} else {
				// Below Q a tap searches clipText directly and then hides the overlay.
				runLicensedAction();
				removeOverlay();
			}
		}
	}

	/**
	 * Holds the arguments of a failed addOverlayView so the handler can repeat that add once.
	 */
	private class RetryTask implements Runnable {
		private View view;
		private WindowManager.LayoutParams params;
		private String text;

		private RetryTask(View view, WindowManager.LayoutParams params, String text) {
			this.view = view;
			this.params = params;
			this.text = text;
		}

		@Override
		public void run() {
			addOverlayView(view, params, text, false);
		}
	}

	/**
	 * Only onSingleTapUp reports true; onDown and the other callbacks keep the default false.
	 */
	private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}
}
