/*
 * Schedules and shows local notifications of several kinds: word of the day, a config-driven bulk
 * promo, a recurring personal promo and staged trial reminders. The scheduling path starts at
 * update or refresh. It goes through scheduleAll, then scheduleNotification for each type, then
 * scheduleAlarm, which hands off to NotificatorJobService on API 26+ or sets an AlarmManager
 * broadcast back to this receiver. On delivery, onReceive fetches remote config, and handleIntent
 * then shows the matching notification and reschedules every type. State is shared through the
 * private "preference-notifications" file, holding "<type>-scheduled-for", "last-*-received-on"
 * and "postpone-trial-for" dates written as year-monthIndex-day.
 */
package com.fenlerel.ixbeto.notifications;

import app.device.DeviceIdStore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.device2.Connectivity;
import app.device2.DensityUtils;
import app.device2.DeviceInfo;
import app.device2.PendingIntentFlags;
import app.dict.DictEntry;
import app.dictionary.config.LicenseManager;
import app.dictionary.config.SearchManager;
import app.metrics.PremiumCardTracker;

import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;

import config.AppConfig;
import config.FetchListener;

import app.install.DataInitializer;
import app.install.InstallInfo;

import helpers.ImageUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import wotd.DateCallback;
import wotd.DateSource;
import wotd.DateValue;
import wotd.DatePickerLauncher;

import app.ui2.AnalyticsReporter;

public class Notificator
  extends BroadcastReceiver
{
  /**
   * Bulk eligibility is checked first, against today's calendar day, and then only the configured
   * bulk type decides the answer. Otherwise the personal check runs only once DeviceIdStore
   * exists, using the install day number; with no store the answer is false.
   */
  public static boolean shouldShowPromo(Context context)
  {
    int currentDay = DeviceInfo.getCurrentDay();
    if (isBulkEligible(context, currentDay)) {
      return "promo".equals(AppConfig.getBulkNotificationType());
    }
    if (DeviceIdStore.getInstance() != null) {
      return isPersonalEligible(context, InstallInfo.getInstallDayNumber(context));
    }
    return false;
  }
  
  /**
   * Reads the "<type>-scheduled-for" value written by saveScheduledDate and reports whether it
   * names the calendar's date. A null context or type, a missing value, or one that fails to parse
   * or has fewer than three parts all give false.
   */
  private static boolean wasScheduledFor(Context context, Calendar calendar, NotificationType type)
  {
    boolean scheduled = false;
    if ((context != null) && (type != null))
    {
      String key = type.toString() + "-scheduled-for";
      String value = context.getSharedPreferences("preference-notifications", 0).getString(key, "");
      if (!TextUtils.isEmpty(value))
      {
        String[] parts = value.split("-");
        try
        {
          int year = Integer.parseInt(parts[0]);
          int month = Integer.parseInt(parts[1]);
          int day = Integer.parseInt(parts[2]);
          // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, the same
          // fields formatDate writes, so the stored month compares directly.
          if ((year == calendar.get(1)) && (month == calendar.get(2)) && (day == calendar.get(5))) {
            scheduled = true;
          }
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
          e.printStackTrace();
        }
      }
    }
    return scheduled;
  }
  
  /**
   * A trial postponement is stored as a date string by postponeTrial and turned back into a day
   * count here, then compared with the given day.
   */
  private static boolean isTrialPostponed(Context context, int day)
  {
    String str = context.getSharedPreferences("preference-notifications", 0).getString("postpone-trial-for", "");
    if (TextUtils.isEmpty(str)) {
      return false;
    }
    // The month is read as zero-based because dayToDateString writes Calendar's own month field.
    return parseDateToDays(str, true) == day;
  }
  
  /**
   * Posts the word-of-the-day notification once the word arrives through an asynchronous callback.
   */
  private void notifyWotd(final Context context)
  {
    // The received date is stored before any check, so a skip for a disabled setting or lost
    // connection still counts as received today for scheduleNotification.
    saveReceivedDate(context, Calendar.getInstance(), "last-wotd-received-on");
    if (context == null) {
      return;
    }
    // The "word_day" setting defaults to true, so word notifications stay on until the user turns
    // them off.
    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("word_day", true))
    {
      PremiumCardTracker.logNotificationNotShown(context, "WOTD", "Disabled");
      return;
    }
    if ((!Connectivity.isOnline(context)) && (!MainActivity.canWorkOffline(context)))
    {
      PremiumCardTracker.logNotificationNotShown(context, "WOTD", "No_Internet");
      return;
    }
    // The word arrives in onUrl; onValue ignores its argument, so on that path no notification is
    // posted and nothing is logged as shown.
    DatePickerLauncher.launch(new DateCallback()
    {
      @Override
      public void onUrl(String url)
      {
        // The word is taken as everything after the last '='; a url with no '=' gives lastIndexOf
        // -1, so the whole url becomes the word.
        if (DateSource.get(context).isValid())
        {
          String word = url.substring(url.lastIndexOf('=') + 1);
          String title = context.getString(R.string.n1);
          Spanned text = Html.fromHtml("<b>" + word + "</b>");
          Notificator.this.showNotification(context, title, text, "com.fenlerel.ixbeto.intent.action.WOTD", 1);
          PremiumCardTracker.logNotificationShown(context, "WOTD");
          return;
        }
        // Otherwise the url's query is parsed into a DictEntry whose index selects the word from
        // SearchManager; a null entry ends the callback with no notification.
        DictEntry entry = DictEntry.parse(Uri.parse(url).getQuery());
        if (entry != null)
        {
          String word = SearchManager.getInstance(context).getWordAt(entry.getIndex());
          String title = context.getString(R.string.n1);
          Spanned text = Html.fromHtml("<b>" + word + "</b>");
          Notificator.this.showNotification(context, title, text, "com.fenlerel.ixbeto.intent.action.WOTD", 1);
          PremiumCardTracker.logNotificationShown(context, "WOTD");
        }
      }
      
      @Override
      public void onValue(DateValue error) {}
    }, context);
  }
  
  /**
   * The key matches the one wasScheduledFor reads; commit writes synchronously, so a check made
   * right after sees the new date.
   */
  private static void saveScheduledDate(Context context, Calendar calendar, NotificationType type)
  {
    if ((context == null) || (calendar == null) || (type == null)) {
      return;
    }
    String str = type.toString() + "-" + "scheduled-for";
    SharedPreferences.Editor editor = context.getSharedPreferences("preference-notifications", 0).edit();
    editor.putString(str, formatDate(calendar));
    editor.commit();
  }
  
  /**
   * Builds the same year-monthIndex-day string as formatDate, so wasReceivedToday can compare it
   * field by field.
   */
  private static void saveReceivedDate(Context context, Calendar calendar, String key)
  {
    if ((context == null) || (calendar == null) || (TextUtils.isEmpty(key))) {
      return;
    }
    SharedPreferences.Editor editor = context.getSharedPreferences("preference-notifications", 0).edit();
    editor.putString(key, calendar.get(1) + "-" + calendar.get(2) + "-" + calendar.get(5));
    editor.commit();
  }
  
  /**
   * The notification code does three jobs: it picks the channel, serves as the notification id,
   * and matches the alarm request code used for that type. Each kind therefore replaces its own
   * previous notification.
   */
  private void showNotification(Context context, CharSequence title, CharSequence text, String action, int code)
  {
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction(action);
    // Request code 0 is shared by every action, so the pending intent's action is overwritten by
    // the latest notification.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.withMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT, true));
    // On API 26+ the channel must already exist; scheduleAll creates the channels before any alarm
    // can fire.
    String channelId = channelIdForCode(code);
    NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= 26
      ? new NotificationCompat.Builder(context, channelId)
      : new NotificationCompat.Builder(context);
    builder
      .setSmallIcon(R.drawable.A)
      .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.a))
      .setContentTitle(title)
      .setContentText(text)
      .setAutoCancel(true)
      .setShowWhen(true)
      .setContentIntent(contentIntent);
    // The bulk promo is handed to a background thread that downloads an optional big picture and
    // posts with id 2 itself, so the direct post below is skipped.
    if ("com.fenlerel.ixbeto.intent.action.BULK_PROMO".equals(action))
    {
      new BigPictureThread(context, builder, text).start();
      return;
    }
    notifyNotification(context, builder.build(), code);
  }
  
  /**
   * Shows at most one staged trial reminder per call, tracked by "notification-state" in the
   * default preferences. The states are 0 for none shown, 1 for the early reminder, 2 for the
   * last-days reminder and 3 for expired. The stored state never decreases: newState is either 3
   * or the state after any increase.
   */
  private void notifyTrialState(Context context)
  {
    SearchManager searchManager = SearchManager.getInstance(context);
    LicenseManager licenseManager = LicenseManager.getInstance(context);
    InstallInfo.recordInstall(context);
    DataInitializer.initialize(context);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    int state = preferences.getInt("notification-state", 0);
    int trialDays = licenseManager.getTrialDays();
    // Purchased or subscribed users leave without any change to the state or the received date.
    if (IxbeToApp.isSubscriptionMode(context) ? IxbeToApp.isSubscribed(context) : IxbeToApp.isPurchased(context)) {
      return;
    }
    int newState = 3;
    // Example: with trialDays 10 and stored state 0, the early reminder is shown and state becomes
    // 1. The later ranges fail, so newState stays 1. With trialDays 2, the early branch is skipped
    // and, if getDictionaryCount() exceeds 1, the last-days reminder sets state 2.
    if ((trialDays <= 27) && (trialDays > 3) && (state == 0))
    {
      showNotification(context, context.getString(R.string.h1), context.getString(R.string.g1), "com.fenlerel.ixbeto.intent.action.BUY", 4);
      state = 1;
    }
    if ((trialDays <= 3) && (trialDays > 0) && (state < 2) && (searchManager.getDictionaryCount() > 1))
    {
      showNotification(context, String.format(context.getString(R.string.j1), Integer.valueOf(trialDays)), context.getString(R.string.i1), "com.fenlerel.ixbeto.intent.action.BUY", 4);
      state = 2;
    }
    // When no expiry message is due, the else branch keeps whatever state the earlier branches
    // reached, including an unchanged stored value.
    if ((trialDays <= 0) && (state < 3)) {
      showNotification(context, context.getString(R.string.l1), context.getString(R.string.k1), "com.fenlerel.ixbeto.intent.action.BUY", 4);
    } else {
      newState = state;
    }
    // Written on every call that passes the purchase check, whether or not a stage fired.
    saveReceivedDate(context, Calendar.getInstance(), "last-trial-received-on");
    PremiumCardTracker.logNotificationShown(context, "Trial");
    preferences.edit().putInt("notification-state", newState).apply();
  }
  
  /**
   * Stores the day as a date string through dayToDateString; isTrialPostponed reads it back on
   * later eligibility checks.
   */
  private static void postponeTrial(Context context, int day)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("preference-notifications", 0).edit();
    editor.putString("postpone-trial-for", dayToDateString(day));
    editor.commit();
  }
  
  /**
   * A full reschedule that also includes the word-of-the-day and None alarms, which promosOnly
   * would skip.
   */
  public static void refresh(Context context)
  {
    update(context, false);
  }
  
  /**
   * Scheduling needs DeviceIdStore, which supplies the install day. Initialization is tried inline
   * with any exception ignored. If the store is still missing, scheduling waits for its ready
   * listener instead.
   */
  public static void update(final Context context, final boolean promosOnly)
  {
    DeviceIdStore store = DeviceIdStore.getInstance();
    if (store == null)
    {
      try
      {
        InstallInfo.recordInstall(context);
        DataInitializer.initialize(context);
        store = DeviceIdStore.getInstance();
      }
      catch (Exception e) {}
    }
    if (store != null)
    {
      scheduleAll(context, InstallInfo.getInstallDay(context), promosOnly);
      return;
    }
    DeviceIdStore.addListener(new DeviceIdStore.ReadyListener()
    {
      @Override
      public void onReady()
      {
        DeviceIdStore.getInstance();
        Notificator.scheduleAll(context, InstallInfo.getInstallDay(context), promosOnly);
      }
    });
  }
  
  /**
   * The scheduled date is saved before either path, so wasScheduledFor sees it whether a job or an
   * alarm is used.
   */
  private static void scheduleAlarm(Context context, int installDay, long time, NotificationType type, int requestCode)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    saveScheduledDate(context, calendar, type);
    if (Build.VERSION.SDK_INT >= 26)
    {
      NotificatorJobService.scheduleNotification(context, installDay, time, type);
      return;
    }
    // Below API 26 a broadcast to this receiver carries the type name as its action and the
    // install day as an extra. The request codes 1, 2, 4, 5 and -1 keep one pending intent per
    // type.
    Intent intent = new Intent(context, Notificator.class);
    intent.setAction(type.toString());
    intent.putExtra("INSTALL_DAY", installDay);
    intent.putExtra("not_used_request_code", requestCode);
    PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntentFlags.withMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT, true));
    AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
    // Cancelling first replaces any earlier alarm for the same type. AlarmManager type 1 is RTC, a
    // wall-clock alarm that does not wake the device.
    alarmManager.cancel(broadcast);
    alarmManager.set(1, time, broadcast);
  }
  
  /**
   * Picks at most one delivery time for a type, or -1 for none, from eligibility today and
   * tomorrow, the saved scheduled date and the received date.
   */
  private static void scheduleNotification(Context context, int installDay, NotificationType type, String receivedKey, int requestCode)
  {
    int day = DeviceInfo.getCurrentDay();
    int dayOffset = day - installDay;
    // Bulk promos are keyed by the calendar day, the others by the day since install
    if (type != NotificationType.Bulk) {
      day = dayOffset;
    }
    int nextDay = day + 1;
    long time;
    // Example for word of the day on day offset 5 at 09:00, not yet scheduled today: the 08:00
    // slot has passed. If no word was received today the time becomes 09:30, thirty minutes on. If
    // one was received, tomorrow's 08:00 is used when tomorrow is eligible.
    if ((isEligible(context, day, type)) && (!wasScheduledFor(context, Calendar.getInstance(), type)))
    {
      if (isBeforeDeadline(type)) {
        time = getTodayTimeMillis(type);
      } else if (!wasReceivedToday(context, Calendar.getInstance(), receivedKey)) {
        time = Calendar.getInstance().getTimeInMillis() + 1800000L;
      } else if (isEligible(context, nextDay, type)) {
        time = getTomorrowTimeMillis(type);
      } else {
        time = -1L;
      }
    }
    // An alarm already set for today's slot that has not come yet is kept as it is.
    else if ((isEligible(context, nextDay, type)) && (!((wasScheduledFor(context, Calendar.getInstance(), type)) && (getTodayTimeMillis(type) > System.currentTimeMillis())))) {
      time = getTomorrowTimeMillis(type);
    } else {
      time = -1L;
    }
    if (time != -1L) {
      scheduleAlarm(context, installDay, time, type, requestCode);
    }
  }
  
  /**
   * Bulk, trial and personal scheduling each stop for in-app purchasers. Their request codes 2, 4
   * and 5 equal the codes showNotification uses for the same type.
   */
  private static void scheduleBulk(Context context, int installDay)
  {
    if (AnalyticsReporter.isInAppPurchased(context)) {
      return;
    }
    scheduleNotification(context, installDay, NotificationType.Bulk, "last-bulk-received-on", 2);
  }
  
  private static void schedulePersonal(Context context, int installDay)
  {
    if (AnalyticsReporter.isInAppPurchased(context)) {
      return;
    }
    scheduleNotification(context, installDay, NotificationType.Personal, "last-personal-received-on", 5);
  }
  
  private static void scheduleTrial(Context context, int installDay)
  {
    if (AnalyticsReporter.isInAppPurchased(context)) {
      return;
    }
    scheduleNotification(context, installDay, NotificationType.Trial, "last-trial-received-on", 4);
  }
  
  /**
   * Channels are recreated on every call; createNotificationChannels leaves existing channel ids
   * in place.
   */
  private static void scheduleAll(Context context, int installDay, boolean promosOnly)
  {
    IxbeToApp.ensureInitialized(context);
    if (Build.VERSION.SDK_INT >= 26) {
      createNotificationChannels(context);
    }
    // Trial scheduling can write a postponement as a side effect of its eligibility check.
    if (promosOnly)
    {
      scheduleBulk(context, installDay);
      scheduleTrial(context, installDay);
      schedulePersonal(context, installDay);
      return;
    }
    scheduleNotification(context, installDay, NotificationType.WOTD, "last-wotd-received-on", 1);
    scheduleBulk(context, installDay);
    scheduleTrial(context, installDay);
    schedulePersonal(context, installDay);
    // The None type is always eligible, so its alarm fires only to run handleIntent, which then
    // reschedules everything while word-of-the-day notifications are off.
    if (!SearchManager.getInstance(context).isWotdEnabled()) {
      scheduleNotification(context, installDay, NotificationType.None, null, -1);
    }
  }
  
  public static void notifyNotification(@NonNull Context context, @NonNull Notification notification, int id)
  {
    notifyWithTag(context, notification, id, null);
  }
  
  /**
   * On API 33+ without POST_NOTIFICATIONS the notification is dropped silently and nothing is
   * reported to the caller.
   */
  public static void notifyWithTag(@NonNull Context context, @NonNull Notification notification, int id, @Nullable String tag)
  {
    NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
    if (isNotificationPermissionDenied(context)) {
      return;
    }
    notificationManager.notify(tag, id, notification);
  }
  
  /**
   * Below API 33 this is always false, since posting needs no runtime grant there.
   */
  public static boolean isNotificationPermissionDenied(@NonNull Context context)
  {
    return (Build.VERSION.SDK_INT >= 33) && (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED);
  }
  
  /** Whether asking for the permission can let notifications be posted: they are denied now. */
  public static boolean canPostNotifications(@NonNull Activity activity)
  {
    return isNotificationPermissionDenied(activity);
  }
  
  /**
   * Title and text come from AppConfig, with the text wrapped in bold. The received date is stored
   * only when the notification is actually shown.
   */
  private void showBulkPromo(Context context)
  {
    if (AnalyticsReporter.isInAppPurchased(context)) {
      return;
    }
    if (IxbeToApp.canShowPromo(context))
    {
      showNotification(context, AppConfig.getBulkNotificationTitle(), Html.fromHtml("<b>" + AppConfig.getBulkNotificationText() + "</b>"), "com.fenlerel.ixbeto.intent.action.BULK_PROMO", 2);
      saveReceivedDate(context, Calendar.getInstance(), "last-bulk-received-on");
      PremiumCardTracker.logNotificationShown(context, "Bulk");
      return;
    }
    PremiumCardTracker.logNotificationNotShown(context, "Bulk", "Registered");
  }
  
  private void showPersonalPromo(Context context)
  {
    if (AnalyticsReporter.isInAppPurchased(context)) {
      return;
    }
    if (IxbeToApp.canShowPromo(context))
    {
      // When today's calendar day is a bulk promo day, the personal promo is logged as
      // "Bulk_Shown" instead, so both promos are not posted on one day.
      if (!isEligible(context, DeviceInfo.getCurrentDay(), NotificationType.Bulk))
      {
        showNotification(context, AppConfig.getPersonalTitle(), Html.fromHtml("<b>" + AppConfig.getPersonalText() + "</b>"), "com.fenlerel.ixbeto.intent.action.PERSONAL_PROMO", 5);
        saveReceivedDate(context, Calendar.getInstance(), "last-personal-received-on");
        PremiumCardTracker.logNotificationShown(context, "Personal");
        return;
      }
      PremiumCardTracker.logNotificationNotShown(context, NotificationType.Personal.toString(), "Bulk_Shown");
      return;
    }
    PremiumCardTracker.logNotificationNotShown(context, NotificationType.Personal.toString(), "Registered");
  }
  
  /**
   * The remaining trial checks (connectivity, SearchManager state and the staged reminders) happen
   * in showTrialIfNeeded and notifyTrialState.
   */
  private void showTrialPromo(Context context)
  {
    if (AnalyticsReporter.isInAppPurchased(context)) {
      return;
    }
    if (((IxbeToApp.isSubscriptionMode(context)) && (!IxbeToApp.isSubscribed(context))) || (!IxbeToApp.isPurchased(context))) {
      showTrialIfNeeded(context);
    }
  }
  
  /**
   * Several cases report true: a null context or key, a stored date equal to today, an unparsable
   * value, or a missing value for any key other than the ad and bulk keys. Only a readable date
   * for another day, or a missing ad or bulk date, gives false, which is what allows the
   * thirty-minute catch-up in scheduleNotification.
   */
  private static boolean wasReceivedToday(Context context, Calendar calendar, String key)
  {
    boolean received = true;
    if ((context != null) && (key != null))
    {
      String value = context.getSharedPreferences("preference-notifications", 0).getString(key, "");
      if (!TextUtils.isEmpty(value))
      {
        String[] parts = value.split("-");
        try
        {
          int year = Integer.parseInt(parts[0]);
          int month = Integer.parseInt(parts[1]);
          int day = Integer.parseInt(parts[2]);
          if ((year == calendar.get(1)) && (month == calendar.get(2)) && (day == calendar.get(5))) {
            return received;
          }
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
          e.printStackTrace();
          return received;
        }
      }
      // A missing date counts as received, except for ad and bulk notifications
      else if ((!key.equals("last-ad-received-on")) && (!key.equals("last-bulk-received-on")))
      {
        return received;
      }
      received = false;
    }
    return received;
  }
  
  /**
   * Fields are joined with '-' with no padding and a zero-based month; a null calendar gives null.
   */
  private static String formatDate(Calendar calendar)
  {
    if (calendar != null) {
      return calendar.get(1) + "-" + calendar.get(2) + "-" + calendar.get(5);
    }
    return null;
  }
  
  /**
   * The day is multiplied by 86400000 ms, the instant at the start of that epoch day in UTC, and
   * then formatted in the default time zone.
   */
  private static String dayToDateString(int day)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(day * 86400000L);
    return formatDate(calendar);
  }
  
  /**
   * Initializes install data, then returns the install day plus the argument, or -1 when
   * DeviceIdStore is still unavailable.
   */
  private static int daysSinceInstall(Context context, int day)
  {
    InstallInfo.recordInstall(context);
    DataInitializer.initialize(context);
    if (DeviceIdStore.getInstance() == null) {
      return -1;
    }
    return InstallInfo.getInstallDay(context) + day;
  }
  
  /**
   * Returns 0 when the text does not split into exactly three parts or a part fails to parse. A
   * false flag subtracts one from a 1-12 month.
   */
  private static int parseDateToDays(String text, boolean zeroBasedMonth)
  {
    String[] parts = text.split("-");
    int days = 0;
    if (parts.length == 3)
    {
      try
      {
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        Calendar calendar = Calendar.getInstance();
        calendar.set(1, year);
        calendar.set(2, !zeroBasedMonth ? month - 1 : month);
        calendar.set(5, day);
        // Field 11 is HOUR_OF_DAY. Local noon lies within the same UTC date for offsets up to
        // twelve hours, so dividing by 86400000 lands on that date's epoch day.
        calendar.set(11, 12);
        days = (int)(calendar.getTimeInMillis() / 86400000L);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return days;
  }
  
  /**
   * The id matches channelIdForCode for the same type. Importance comes from channelImportance: 4,
   * high, for Bulk and 3, default, for the others.
   */
  @RequiresApi(api=26)
  private static NotificationChannel createChannel(NotificationType type)
  {
    String id = channelId(type);
    String name = channelName(type);
    int importance = channelImportance(type);
    return new NotificationChannel(id, name, importance);
  }
  
  @RequiresApi(api=26)
  private static NotificationChannel createDownloadChannel()
  {
    // Importance 2 is low, and clearing the sound keeps download progress updates silent.
    NotificationChannel channel = new NotificationChannel("channel_download", "Download Database", 2);
    channel.setSound(null, null);
    return channel;
  }
  
  /**
   * Creates five channels in one call: one for each of the four notification types and the
   * download channel. A missing NotificationManager skips creation entirely.
   */
  @RequiresApi(api=26)
  private static void createNotificationChannels(Context context)
  {
    NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
    if (notificationManager == null) {
      return;
    }
    List<NotificationChannel> channels = new ArrayList<>();
    NotificationChannel wotdChannel = createChannel(NotificationType.WOTD);
    NotificationChannel bulkChannel = createChannel(NotificationType.Bulk);
    NotificationChannel personalChannel = createChannel(NotificationType.Personal);
    NotificationChannel trialChannel = createChannel(NotificationType.Trial);
    NotificationChannel downloadChannel = createDownloadChannel();
    channels.add(wotdChannel);
    channels.add(bulkChannel);
    channels.add(personalChannel);
    channels.add(trialChannel);
    channels.add(downloadChannel);
    notificationManager.createNotificationChannels(channels);
  }
  
  /**
   * The configured bulk date uses a 1-12 month, so the month is not zero-based here; a bad value
   * gives day 0.
   */
  private static int getBulkNotificationDay()
  {
    return parseDateToDays(AppConfig.getBulkNotificationDate(), false);
  }
  
  /**
   * Codes 1, 2, 4, 5 and 6 map to type channels, and any other code returns the bare prefix
   * "channel_".
   */
  public static String channelIdForCode(int code)
  {
    String channel = "channel_";
    switch (code)
    {
    case 1: 
      channel = "channel_" + NotificationType.WOTD.toString();
      break;
    case 2: 
      channel = "channel_" + NotificationType.Bulk.toString();
      break;
    case 4: 
      channel = "channel_" + NotificationType.Trial.toString();
      break;
    case 5: 
      channel = "channel_" + NotificationType.Personal.toString();
      break;
    case 6: 
      channel = "channel_" + NotificationType.TTT.toString();
      break;
    default: 
      break;
    }
    return channel;
  }
  
  public static String channelId(NotificationType type)
  {
    return "channel_" + type.toString();
  }
  
  @RequiresApi(api=26)
  public static int channelImportance(NotificationType type)
  {
    return type.equals(NotificationType.Bulk) ? 4 : 3;
  }
  
  /**
   * The None and Ad types fall through to an empty name.
   */
  public static String channelName(NotificationType type)
  {
    switch (type)
    {
    case Bulk: 
      return "Special Promo";
    case Trial: 
      return "Trial Information";
    case Personal: 
      return "Promo";
    case WOTD: 
      return "Word";
    case TTT: 
      return "TTT";
    default: 
      return "";
    }
  }
  
  /**
   * Sets the slot to 10:00 for Bulk, Trial and Personal and 08:00 for every other type. Minutes
   * are zeroed, but seconds and milliseconds keep the current time's values.
   */
  private static long getTodayTimeMillis(NotificationType type)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.set(12, 0);
    int hour = 10;
    switch (type)
    {
    case Bulk: 
    case Trial: 
    case Personal: 
      break;
    default: 
      hour = 8;
      break;
    }
    calendar.set(11, hour);
    return calendar.getTimeInMillis();
  }
  
  /**
   * Moves one day forward first, so month and year rollovers are handled by Calendar before the
   * hour is set.
   */
  private static long getTomorrowTimeMillis(NotificationType type)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.add(5, 1);
    calendar.set(12, 0);
    int hour = 10;
    switch (type)
    {
    case Bulk: 
    case Trial: 
    case Personal: 
      break;
    default: 
      hour = 8;
      break;
    }
    calendar.set(11, hour);
    return calendar.getTimeInMillis();
  }
  
  /**
   * An alarm without the INSTALL_DAY extra schedules with install day 0. An unknown or null action
   * returns before rescheduling.
   */
  private void handleIntent(Context context, Intent intent)
  {
    String action = intent.getAction();
    int installDay = intent.getIntExtra("INSTALL_DAY", 0);
    if (isUnknownAction(action)) {
      return;
    }
    if (action.equals(NotificationType.Bulk.toString())) {
      showBulkPromo(context);
    } else if (action.equals(NotificationType.Trial.toString())) {
      showTrialPromo(context);
    } else if (action.equals(NotificationType.Personal.toString())) {
      showPersonalPromo(context);
    } else if (action.equals(NotificationType.WOTD.toString())) {
      try
      {
        notifyWotd(context);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Every handled action, including None, reschedules all types in full.
    scheduleAll(context, installDay, false);
  }
  
  private void showTrialIfNeeded(Context context)
  {
    // SearchManager state is refreshed before shouldNotifyTrial is asked, and only when online or
    // able to work offline.
    if ((Connectivity.isOnline(context)) || (MainActivity.canWorkOffline(context)))
    {
      SearchManager.getInstance(context).refreshState();
      if (SearchManager.getInstance(context).shouldNotifyTrial()) {
        notifyTrialState(context);
      }
    }
  }
  
  private static boolean isBeforeDeadline(NotificationType type)
  {
    return System.currentTimeMillis() < getTodayTimeMillis(type);
  }
  
  /**
   * Bulk promos match one absolute epoch day, parsed from the config value with a 1-12 month. A
   * "promo" type also needs an in-app title.
   */
  public static boolean isBulkEligible(Context context, int day)
  {
    String bulkType = AppConfig.getBulkNotificationType();
    String bulkInapp = AppConfig.getBulkNotificationInapp();
    boolean promoType = (bulkType != null) && (bulkType.equals("promo"));
    boolean hasInapp = !TextUtils.isEmpty(bulkInapp);
    boolean typeAllowed = !promoType || hasInapp;
    int bulkDay = getBulkNotificationDay();
    return (AppConfig.isPremiumAllowed(context)) && (!IxbeToApp.isPremium(context)) && (day == bulkDay) && (typeAllowed);
  }
  
  /**
   * None is always eligible; Ad, TTT and any other type are never eligible.
   */
  public static boolean isEligible(Context context, int day, NotificationType type)
  {
    boolean eligible = true;
    switch (type)
    {
    case Bulk: 
      eligible = isBulkEligible(context, day);
      break;
    case Trial: 
      eligible = isTrialEligible(context, day);
      break;
    case Personal: 
      eligible = isPersonalEligible(context, day);
      break;
    case WOTD: 
      eligible = isWotdEligible(context, day);
      break;
    case None: 
      break;
    default: 
      eligible = false;
      break;
    }
    return eligible;
  }
  
  /**
   * The interval comes from remote config, or from SearchManager, where -1 falls back to
   * getDictionaryCount() + 1; any exception sets it to 7. Example with interval 7: days 7, 14 and
   * 21 qualify, and day 0 never does.
   */
  public static boolean isPersonalEligible(Context context, int day)
  {
    // Bulk eligibility here is checked against the install day plus the given day, not against the
    // day itself.
    boolean bulkEligible = isBulkEligible(context, daysSinceInstall(context, day));
    int interval;
    try
    {
      if (IxbeToApp.useRemoteConfig(context))
      {
        interval = AppConfig.getPromoInterval();
      }
      else
      {
        SearchManager searchManager = SearchManager.getInstance(context);
        int personalInterval = searchManager.getPersonalInterval();
        interval = personalInterval != -1 ? personalInterval : searchManager.getDictionaryCount() + 1;
      }
    }
    catch (Exception e)
    {
      Log.e("Notificator", "Error parsing personal promo interval");
      interval = 7;
    }
    return (AppConfig.isPromoAllowed(context)) && (!IxbeToApp.isPremium(context)) && (day != 0) && (day % interval == 0) && (!bulkEligible);
  }
  
  /**
   * The trial is due when getDictionaryCount() equals the day or a postponement matches. Because
   * this check writes preferences, calling it for today and tomorrow in scheduleNotification can
   * store a postponement.
   */
  private static boolean isTrialEligible(Context context, int day)
  {
    int installDay = daysSinceInstall(context, day);
    boolean trialPending = SearchManager.getInstance(context).isTrialPending();
    int trialDayOffset = SearchManager.getInstance(context).getDictionaryCount() - day;
    boolean subscriptionMode = IxbeToApp.isSubscriptionMode(context);
    boolean eligible = false;
    if (subscriptionMode ? (trialPending) && (!IxbeToApp.isSubscribed(context)) : (trialPending) && (!IxbeToApp.isPurchased(context)))
    {
      // The postponement is keyed by the install day plus the day, the same value written one
      // higher below.
      boolean due = (trialDayOffset == 0) || (isTrialPostponed(context, installDay));
      if (due)
      {
        boolean bulkEligible = isBulkEligible(context, installDay);
        boolean personalEligible = isPersonalEligible(context, day);
        // A promo takes this day, so the trial notification moves to the next one
        if ((bulkEligible) || (personalEligible))
        {
          postponeTrial(context, installDay + 1);
          return false;
        }
      }
      eligible = due;
    }
    return eligible;
  }
  
  private static boolean isWotdEligible(Context context, int day)
  {
    // No word notification is scheduled for day offset 0, the install day.
    return (SearchManager.getInstance(context).isWotdEnabled()) && (day != 0);
  }
  
  private boolean isUnknownAction(String action)
  {
    // A null action counts as unknown, because equals(null) is false for every constant.
    return (!NotificationType.Bulk.toString().equals(action)) && (!NotificationType.Trial.toString().equals(action)) && (!NotificationType.Personal.toString().equals(action)) && (!NotificationType.WOTD.toString().equals(action)) && (!NotificationType.None.toString().equals(action));
  }
  
  /**
   * Config is fetched before handling, and handling runs on failure too, so the notification then
   * uses whatever config values AppConfig already holds.
   */
  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    AppConfig.fetchConfig(new FetchListener()
    {
      @Override
      public void onFailure()
      {
        Notificator.this.handleIntent(context, intent);
      }
      
      @Override
      public void onSuccess()
      {
        Notificator.this.handleIntent(context, intent);
      }
    });
  }
  
  /**
   * Constant names serve as intent actions, preference key prefixes and channel id suffixes, so
   * renaming a constant changes the stored keys and the channels.
   */
  public enum NotificationType
  {
    Trial,
    Personal,
    Bulk,
    Ad,
    WOTD,
    TTT,
    None
  }
  
  /**
   * Downloads the optional bulk big picture off the calling thread, then posts the notification
   * through a Handler made in the constructor. That Handler runs on the thread that created it,
   * which needs a Looper.
   */
  private class BigPictureThread
    extends Thread
  {
    private Context context;
    private NotificationCompat.Builder builder;
    private CharSequence text;
    private Handler handler;
    
    private BigPictureThread(Context context, NotificationCompat.Builder builder, CharSequence text)
    {
      this.context = context;
      this.builder = builder;
      this.text = text;
      this.handler = new Handler();
    }
    
    /**
     * An empty or malformed URL, or a null bitmap, leaves the builder unchanged, and the
     * notification is posted without a picture. The image is sampled toward 400x256 dp in pixels.
     * Priority 2 is PRIORITY_MAX, which applies where channels are not used.
     */
    private void attachBigPicture(NotificationCompat.Builder builder, CharSequence summary)
    {
      String str = AppConfig.getBulkNotificationBigPicture();
      if (TextUtils.isEmpty(str)) {
        return;
      }
      URL url = null;
      try
      {
        url = new URL(str);
      }
      catch (MalformedURLException e)
      {
        e.printStackTrace();
      }
      if (url == null) {
        return;
      }
      NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
      Bitmap bitmap = ImageUtils.decodeSampledBitmap(url, (int)DensityUtils.dpToPx(400.0F), (int)DensityUtils.dpToPx(256.0F));
      if (bitmap != null)
      {
        style.bigPicture(bitmap);
        style.setSummaryText(summary);
        builder.setStyle(style);
        builder.setPriority(2);
      }
    }
    
    /**
     * The post uses id 2, the bulk code, so it replaces any earlier bulk promo notification.
     */
    @Override
    public void run()
    {
      attachBigPicture(this.builder, this.text);
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          Notificator.notifyNotification(BigPictureThread.this.context, BigPictureThread.this.builder.build(), 2);
        }
      });
    }
  }
}
