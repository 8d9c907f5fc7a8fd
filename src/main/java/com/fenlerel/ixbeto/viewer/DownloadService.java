/*
 * Runs dictionary downloads as a service driven by action strings in onStartCommand, showing
 * progress and controls in one notification under id 1001. startDownloads counts the missing
 * dictionaries and starts or resumes a single ".part" file through a FileDownloader created on
 * first use. The downloader's callbacks are posted to the main looper as small Runnables. Each
 * finished file is renamed into place and startDownloads runs again, until nothing is missing and
 * a completion notification and local broadcast go out. Two AsyncTasks separately sum server
 * Content-Length values for a size broadcast and compare server timestamp headers with local cache
 * times to broadcast that an update exists.
 */
package com.fenlerel.ixbeto.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dictionary.config.FileDownloader;
import app.dictionary.config.SearchManager;
import app.device2.PendingIntentFlags;
import app.metrics.PremiumCardTracker;
import app.ui.ThemeActivity;
import com.fenlerel.ixbeto.notifications.Notificator;
import dictionary.FileSystemCache;
import ixbeto.reminder.DownloadServicePrefs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DownloadService extends Service
{
	/**
	 * Static so isDownloading can be read without an instance. It is set true when a download
	 * starts and false on completion, error, pause or stop.
	 */
	static boolean downloading;
	/**
	 * Built with a custom layout on the first onStartCommand. The error and completion paths
	 * replace it with a plainly built notification under the same id.
	 */
	Notification notification;
	FileDownloader downloader;
	/**
	 * databaseCount and missingCount are set by startDownloads and read by updateProgress to scale
	 * the bar.
	 */
	int databaseCount;
	int missingCount;
	static public boolean isDownloading() {
		return downloading;
	}

	/**
	 * Starts at -1 so the first progress value always differs and gets posted.
	 */
	long lastProgress = -1;

	/**
	 * This and the following Runnables carry one downloader callback each onto the main looper, so
	 * notification and state changes run on the main thread.
	 */
	class ProgressRunnable implements Runnable
	{
		long downloaded, total;
		ProgressRunnable(long downloaded, long total) {
			this.downloaded = downloaded;
			this.total = total;
		}
		public void run() {
			updateProgress(downloaded, total);
		}
	}

	class FileReadyRunnable implements Runnable
	{
		File file;
		FileReadyRunnable(File file) {
			this.file = file;
		}
		public void run() {
			onFileDownloaded(file);
		}
	}

	class RestartRunnable implements Runnable {
		public void run() {
			showInterruptedState();
		}
	}

	class ErrorRunnable implements Runnable
	{
		Throwable error;
		ErrorRunnable(Throwable error) {
			this.error = error;
		}
		public void run() {
			showError(error);
		}
	}

	/**
	 * The bar spans 100 units per dictionary; progress adds the current file's percentage to 100
	 * per downloaded dictionary, e.g. 3 dictionaries, 1 missing, half done gives 250 of 300.
	 * Identical values are skipped to avoid redundant notifications; total must be nonzero.
	 */
	void updateProgress(long downloaded, long total) {
		int count = databaseCount * 100;
		// Integer division truncates the file share: 1 of 3 bytes adds 33, not 33.3.
		long progress = ((databaseCount - missingCount) * 100) + downloaded * 100 / total;
		if (lastProgress == progress) return;
		lastProgress = progress;

		notification.contentView.setProgressBar(R.id.z2, count,
				(int) progress, false);
		Notificator.notifyNotification(this, notification, 1001);
	}

	/**
	 * Used when the downloader reports busy. The pause button becomes a resume action with the
	 * resume icon, and the other button restarts. Both PendingIntents use request code 0 but
	 * differ by action, which intent matching compares, so they stay distinct.
	 */
	void showInterruptedState() {
		Intent intent = new Intent("com.fenlerel.ixbeto.RESUME", null, this, DownloadService.class);
		PendingIntent pi = PendingIntent.getService(
				this,
				0,
				intent,
				PendingIntentFlags.withMutabilityFlag(0, true));
		notification.contentView.setOnClickPendingIntent(R.id.n, pi);
		notification.contentView.setImageViewResource(R.id.n, R.drawable.m);

		intent = new Intent("com.fenlerel.ixbeto.RESTART", null, this, DownloadService.class);
		pi = PendingIntent.getService(
				this,
				0,
				intent,
				PendingIntentFlags.withMutabilityFlag(0, true));
		notification.contentView.setOnClickPendingIntent(R.id.o, pi);

		Notificator.notifyNotification(this, notification, 1001);
	}

	/**
	 * Refreshes and unregisters the finished download, strips the 5-character ".part" suffix,
	 * closes the open dictionary and clears any existing directory at the target (the online
	 * cache it reads), renames into place, then continues with the next dictionary.
	 */
	void onFileDownloaded(File file) {
		try {
			SearchManager.getInstance(this).refreshState();
			SearchManager.getInstance(this).closeProvider();
			downloader.removeDownload(file);

			String realName = file.getCanonicalPath();
			realName = realName.substring(0, realName.length() - 5);

			FileSystemCache.deleteDirectory(realName);

			File target = new File(realName);
			file.renameTo(target);
			// Picks the next missing dictionary, or posts the completion notification and stops
			// when none remain.
			startDownloads();
		}
		catch (IOException e) {
			showError(e);
		}
	}

	/**
	 * Replaces the progress notification with a dismissible error notification, clears the
	 * downloading flag and stops the service.
	 */
	void showError(Throwable error) {

		String title = getResources().getString(R.string.b);
		String text = getResources().getString(R.string.t1);

		android.app.Notification.Builder b;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			b = new android.app.Notification.Builder(this);
		} else {
			b = new android.app.Notification.Builder(this, "channel_download");
		}
		b.setContentTitle(title);
		b.setContentText(text);

		b.setContentIntent(createContentIntent());
		notification = b.build();

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = android.R.drawable.stat_sys_download_done;

		Notificator.notifyNotification(this, notification, 1001);

		downloading = false;
		stopSelf();
	}

	/**
	 * Starts at most one dictionary per call: the loop breaks after the first missing one, and
	 * onFileDownloaded calls back here for the next. A malformed URL surfaces as an IOException to
	 * the caller.
	 */
	void startDownloads() throws IOException
	{
		SearchManager sm = SearchManager.getInstance(this);
		DictionaryInfo[] dicts = sm.getDictionaries();

		// For example, 3 dictionaries with 1 already downloaded give databaseCount 3 and
		// missingCount 2.
		databaseCount = dicts.length;

		missingCount = 0;
		for (int i = 0; i < dicts.length; ++i)
			if (!sm.isDownloaded(dicts[i].getKey()))
				++missingCount;

		// Nothing missing, which also holds when there are no dictionaries: finished.
		if (missingCount == 0) {

			String title = getResources().getString(R.string.b);
			String text = getResources().getString(R.string.s1);

			android.app.Notification.Builder b;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				b = new android.app.Notification.Builder(this);
			} else {
				b = new android.app.Notification.Builder(this, "channel_download");
			}
			b.setSmallIcon(android.R.drawable.stat_sys_download_done);
			b.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.a));
			b.setContentTitle(title);
			b.setContentText(text);

			b.setContentIntent(createContentIntent());
			notification = b.build();

			notification.flags = Notification.FLAG_AUTO_CANCEL;

			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Cancels the ongoing custom progress notification before posting the completion one
			// under the same id.
			nm.cancel(1001);

			Notificator.notifyNotification(this, notification, 1001);

			downloading = false;
			broadcastDownloadCompleted();
			stopSelf();
			return;
		}

		downloading = true;

		for (int i = 0; i < dicts.length; ++i) {
			String dicKey = dicts[i].getKey();
			if (!sm.isDownloaded(dicKey)) {
				// Created once per service instance and reused for later dictionaries. Its
				// listener owns a Handler bound to the main looper.
				if (downloader == null) {
					downloader = new FileDownloader(new FileDownloader.DownloadListener()
					{
						Handler handler = new Handler(getMainLooper());

						@Override
						public void onFinish(File file) {
							handler.post(new FileReadyRunnable(file));
						}

						@Override
						public void onBytesDownloaded(File file, long total, long downloaded) {
							handler.post(new ProgressRunnable(downloaded, total));
						}

						@Override
						public void onError(File file, Throwable error) {
							handler.post(new ErrorRunnable(error));
						}

						@Override
						public void onBusy() {
							handler.post(new RestartRunnable());
						}
					});
				}

				// Premium builds prefer the sample URL and fall back to the regular download URL
				// when a dictionary has none.
				String url = dicts[i].getDownloadUrl();
				if (IxbeToApp.isPremiumVersion(this)) {
					url = dicts[i].getSampleDownloadUrl();
				}
				if (url == null) {
					url = dicts[i].getDownloadUrl();
				}

				// The partial file is named after the dictionary key with ".part" in the download
				// directory. startDownload is called only when resumeDownload returns false for
				// that file.
				File file = new File(sm.getDownloadDir() + "/" + dicKey + ".part");
				if (!downloader.resumeDownload(file))
					downloader.startDownload(new URL(url), file);
				break;
			}
		}
	}

	/**
	 * Swaps the button to the resume action and icon and pauses all transfers. onStartCommand
	 * reposts the notification afterwards so the change shows.
	 */
	void pauseDownload() {
		Intent intent = new Intent("com.fenlerel.ixbeto.RESUME", null, this, DownloadService.class);
		PendingIntent pi = PendingIntent.getService(
				this,
				0,
				intent,
				PendingIntentFlags.withMutabilityFlag(0, true));
		notification.contentView.setOnClickPendingIntent(R.id.n, pi);
		notification.contentView.setImageViewResource(R.id.n, R.drawable.m);

		if (downloader != null) downloader.pauseAll();
		downloading = false;
	}

	/**
	 * Removes all downloads, then calls showPausedState, which runs startDownloads again and turns
	 * the button into pause.
	 */
	void restartDownload() {
		if (downloader != null) downloader.removeAll();
		showPausedState();
	}

	/**
	 * Runs startDownloads, then points the button at the PAUSE action with the pause icon. Any
	 * exception from either step is only logged.
	 */
	void showPausedState() {
		try
		{
			startDownloads();

			Intent intent = new Intent("com.fenlerel.ixbeto.PAUSE", null, this, DownloadService.class);
			PendingIntent pi = PendingIntent.getService(
					this,
					0,
					intent,
					PendingIntentFlags.withMutabilityFlag(0, true));
			notification.contentView.setOnClickPendingIntent(R.id.n, pi);
			notification.contentView.setImageViewResource(R.id.n, R.drawable.n);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the size check so that any exception is logged rather than escaping onStartCommand.
	 */
	private void startCheck()
	{
		try
		{
			startDatabaseCheck();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Removes all downloads, cancels notification 1001 and clears the flag. The STOP branch
     * returns without reposting, so the notification stays gone.
     */
    private void stopDownload() {
        if (downloader != null) downloader.removeAll();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(1001);

        downloading = false;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Expects a non-null intent whose action is one of six strings, and any other action throws.
	 * PAUSE and RESUME fall through to a repost of the notification, while START, STOP, RESTART
	 * and UPDATE return early.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Builds the custom-view notification once per instance: title text coloured for dark or
		// light mode, an empty progress bar and a restart button.
		if (notification == null)
		{
			NotificationCompat.Builder b;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				b = new NotificationCompat.Builder(this, "channel_download");
			} else {
				b = new NotificationCompat.Builder(this);
			}
			b.setSmallIcon(android.R.drawable.stat_sys_download);

			b.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
			b.setCustomContentView(new RemoteViews(getPackageName(), R.layout.x));
			b.setContentIntent(createContentIntent());
			notification = b.build();

			Resources res = getResources();
			String appName = res.getString(R.string.b);
			String updateMsg = res.getString(R.string.u1, appName);

			notification.contentView.setTextViewText(R.id.j0, updateMsg);

			boolean isDarkMode = ThemeActivity.isSystemDarkMode(this);
			int textColor = isDarkMode ? Color.WHITE : Color.BLACK;
			notification.contentView.setTextColor(R.id.j0, textColor);
			// A placeholder bar with max 1 and progress 0, until updateProgress sets the real
			// range.
			notification.contentView.setProgressBar(R.id.z2, 1, 0, false);

			Intent i = new Intent("com.fenlerel.ixbeto.RESTART", null, this, DownloadService.class);
			PendingIntent pi = PendingIntent.getService(
					this,
					0,
					i,
					PendingIntentFlags.withMutabilityFlag(0, true));
			notification.contentView.setOnClickPendingIntent(R.id.o, pi);
		}

		if (intent.getAction().equals("com.fenlerel.ixbeto.PAUSE"))
		{
			pauseDownload();
		}
		else if (intent.getAction().equals("com.fenlerel.ixbeto.START"))
		{
			startCheck();
			return START_NOT_STICKY;
		}
		else if (intent.getAction().equals("com.fenlerel.ixbeto.RESUME"))
		{
			showPausedState();
		}
        else if (intent.getAction().equals("com.fenlerel.ixbeto.STOP"))
        {
            stopDownload();
            return START_NOT_STICKY;
        }
		else if (intent.getAction().equals("com.fenlerel.ixbeto.RESTART"))
		{
			restartDownload();
			return START_NOT_STICKY;
		}

		else if (intent.getAction().equals("com.fenlerel.ixbeto.UPDATE"))
		{
			checkForUpdates();
			return START_NOT_STICKY;
		}
		else throw new RuntimeException("Unexpected intent:" + intent.toString());

		// Reposts the notification so the button changes from pause or resume become visible.
		Notificator.notifyNotification(this, notification, 1001);
		return START_NOT_STICKY;
	}

	/**
	 * Runs in the background. The only visible result is a local broadcast when some server
	 * timestamp is newer than the local cache.
	 */
	private void checkForUpdates()
	{
		new UpdateCheckTask().execute(null, null);
	}

	// Check for updates
	class UpdateCheckTask extends AsyncTask<Void, Void, HashMap<String, String>>
	{
		/**
		 * Parses the server header format, e.g. "Mon Jan 05 10:20:30 2015", with English names
		 * in the default time zone.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

		/**
		 * Requests each dictionary's info URL with "&record=1" appended and stores its
		 * X-IxbeTo-Timestamp header by key, or null if the header is absent. An IOException ends
		 * the loop and keeps the timestamps gathered so far. Premium builds choose the sample URL
		 * as in startDownloads.
		 */
		@Override
		protected HashMap<String, String> doInBackground(Void... params)
		{
			DictionaryInfo[] dicts = SearchManager.getInstance(DownloadService.this).getDictionaries();
			HashMap<String, String> timeStamps = new HashMap<>();

			try
			{
				for (int i = 0; i < dicts.length; ++i)
				{
					String key = dicts[i].getKey();
					String url = dicts[i].getUrl();
					if (IxbeToApp.isPremiumVersion(DownloadService.this)) {
						url = dicts[i].getSampleUrl();
					}
					if (url == null) {
						url = dicts[i].getUrl();
					}
					url += "&record=1";

					HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
					connection.connect();

					String timeStampValue = connection.getHeaderField("X-IxbeTo-Timestamp");
					timeStamps.put(key, timeStampValue);

					connection.disconnect();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return timeStamps;
		}

		/**
		 * Skips keys without a header or with an unparseable timestamp. The first dictionary whose
		 * local time is before the server time sends one ACTION_UPDATE_DATABASE broadcast and ends
		 * the loop.
		 */
		@Override
		protected void onPostExecute(HashMap<String, String> stringStringHashMap)
		{
			super.onPostExecute(stringStringHashMap);

			Iterator<Map.Entry<String, String>> iterator = stringStringHashMap.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				String dicKey = entry.getKey();
				String timeStampValue = entry.getValue();
				if (timeStampValue == null)
					continue;

				Date localTimeStamp = getLocalTimestamp(dicKey);
				Date serverTimeStamp = parseTimestamp(timeStampValue);

				if (serverTimeStamp != null && localTimeStamp.before(serverTimeStamp))
				{
					Intent intent = new Intent("com.fenlerel.ixbeto.intent.action.ACTION_UPDATE_DATABASE");
					LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
					break;
				}
			}
		}

		/**
		 * On a parse failure it logs a tracking event only once, guarded by a stored preference
		 * flag, and then returns null.
		 */
		private Date parseTimestamp(String timeStampValue)
		{
			Date result = null;
			try
			{
				result = dateFormat.parse(timeStampValue);
			} catch (ParseException e)
			{
				if (!DownloadServicePrefs.isSendToFirebase(DownloadService.this))
				{
					DownloadServicePrefs.enableSendToFirebase(DownloadService.this);
					PremiumCardTracker.logEventWithItem(DownloadService.this, "Wrong_Timestamp", timeStampValue);
				}
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Uses the last-modified time of the dictionary's cache directory, with a trailing slash
		 * removed. Per File.lastModified, this is 0 (the epoch) when the directory does not exist.
		 */
		private Date getLocalTimestamp(String dicKey)
		{
			String dir = SearchManager.getInstance(DownloadService.this).getDownloadDir() + FileSystemCache.getCacheDirName(dicKey);
			if (dir.endsWith("/"))
				dir = dir.substring(0, dir.length() - 1);

			File f = new File(dir);
			Date d = new Date(f.lastModified());

			DateFormat dateFormat = DateFormat.getTimeInstance();
			dateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
			String dateString = dateFormat.format(d);

			// The hour is rewritten from the UTC-formatted time. For "3:15:00 PM" the parts are
			// "3", "15" and "00 PM", so h becomes 3 + 12 = 15 and is set as the local hour of d. A
			// 24-hour "15:15:00" also gives 15. Any failure leaves d unchanged.
			String[] a = dateString.split(":");
			if (a.length == 3)
			{
				try
				{
					int h = Integer.parseInt(a[0]);
					if (a[2].contains("pm") || a[2].contains("PM"))
						h += 12;

					d.setHours(h);
				} catch (Exception e)
				{ }
			}
			return d;
		}
	}

	/**
	 * Shows a toast and starts the size task. The total arrives later as a DB_SIZE local
	 * broadcast.
	 */
	public void startDatabaseCheck()
	{
		Toast.makeText(this, "Checking databases...", Toast.LENGTH_SHORT).show();
		new DatabaseSizeTask().execute(null, null);
	}

	/**
	 * Tapping the notification opens MainActivity in a new task.
	 */
	PendingIntent createContentIntent() {
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(
				this, 0, i,
                PendingIntentFlags.withMutabilityFlag(0, true)
		);
		return pi;
	}

	class DatabaseSizeTask extends AsyncTask<Void, Void, Long>
	{
		/**
		 * Sums the Content-Length headers over every dictionary's download URL, choosing URLs as
		 * startDownloads does. A missing header adds nothing, and an IOException ends the loop
		 * with the partial sum.
		 */
		@Override
		protected Long doInBackground(Void... params)
		{
			DictionaryInfo[] dicts = SearchManager.getInstance(DownloadService.this).getDictionaries();
			long size = 0;
			try
			{
				for (int i = 0; i < dicts.length; ++i)
				{
					String url = dicts[i].getDownloadUrl();
					if (IxbeToApp.isPremiumVersion(DownloadService.this)) {
						url = dicts[i].getSampleDownloadUrl();
					}
					if (url == null)
						url = dicts[i].getDownloadUrl();

					HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
					connection.connect();

					String contentLengthString = connection.getHeaderField("Content-Length");
					if (contentLengthString != null)
					{
						long contentLength = Long.decode(contentLengthString);
						size += contentLength;
					}

					connection.disconnect();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return size;
		}

		@Override
		protected void onPostExecute(Long size)
		{
			super.onPostExecute(size);

			broadcastDbSize(size);
		}
	}

	/**
	 * The size travels as a long extra under "extra-db-size".
	 */
	private void broadcastDbSize(long size)
	{
		Intent intent = new Intent("com.fenlerel.ixbeto.intent.action.DB_SIZE");
		intent.putExtra("extra-db-size", size);
		LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
	}

	private void broadcastDownloadCompleted()
	{
		Intent intent = new Intent("com.fenlerel.ixbeto.intent.action.DOWNLOAD_COMPLETED");
		LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
	}
}
