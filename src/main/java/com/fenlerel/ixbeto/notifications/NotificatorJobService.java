/*
 * Schedules persisted JobScheduler jobs that, when they run, broadcast a notification intent to
 * Notificator. Each notification type maps to a fixed job id (1200 plus an offset), and on start
 * the id is mapped back to the type and a request code, so the id is the only state carried from
 * scheduling to running. At start the service makes sure DeviceIdStore is ready, initializing
 * install data if needed, and either broadcasts at once or defers until the store reports it is
 * ready.
 */
package com.fenlerel.ixbeto.notifications;

import app.device.DeviceIdStore;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.device2.DeviceInfo;

import app.install.DataInitializer;
import app.install.InstallInfo;

import java.util.Calendar;

@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificatorJobService extends JobService {
    /**
     * Job ids run 1200 to 1204, one per notification type, so a pending job of one type blocks a
     * new job of the same type.
     */
    private static final int JOB_ID_BASE = 1200;
    private static final int REQUEST_CODE_BASE = 0;

    private static int jobIdForType(Notificator.NotificationType nt) {
        switch (nt) {
            case None:
                return JOB_ID_BASE;
            case WOTD:
                return JOB_ID_BASE + 1;
            case Personal:
                return JOB_ID_BASE + 2;
            case Bulk:
                return JOB_ID_BASE + 3;
            case Trial:
                return JOB_ID_BASE + 4;
            default:
                return -1;
        }
    }

    /**
     * Request codes do not follow job order: 1202 (Personal) gives 5 and 1203 (Bulk) gives 2, and
     * an id outside 1200 to 1204 gives -1.
     */
    private static int requestCodeForJobId(int jobId) {
        switch (jobId) {
            case JOB_ID_BASE:
                return REQUEST_CODE_BASE;
            case JOB_ID_BASE + 1:
                return REQUEST_CODE_BASE + 1;
            case JOB_ID_BASE + 2:
                return REQUEST_CODE_BASE + 5;
            case JOB_ID_BASE + 3:
                return REQUEST_CODE_BASE + 2;
            case JOB_ID_BASE + 4:
                return REQUEST_CODE_BASE + 4;
            default:
                return -1;
        }
    }

    /**
     * Inverse of jobIdForType; any id outside 1200 to 1204 falls back to None.
     */
    private static Notificator.NotificationType typeForJobId(int jobId) {
        switch (jobId) {
            case JOB_ID_BASE:
                return Notificator.NotificationType.None;
            case JOB_ID_BASE + 1:
                return Notificator.NotificationType.WOTD;
            case JOB_ID_BASE + 2:
                return Notificator.NotificationType.Personal;
            case JOB_ID_BASE + 3:
                return Notificator.NotificationType.Bulk;
            case JOB_ID_BASE + 4:
                return Notificator.NotificationType.Trial;
            default:
                return Notificator.NotificationType.None;
        }
    }

    /**
     * Returns the store if it already exists; otherwise loads install info and initializes data,
     * then asks again. Any exception during that setup leaves the result null, which sends
     * onStartJob down the listener path.
     */
    private DeviceIdStore loadDictionary(Context context) {
        DeviceIdStore dict = DeviceIdStore.getInstance();
        if (dict != null)
            return dict;

        try {
            InstallInfo.load(context);
            DataInitializer.init(context);
            dict = DeviceIdStore.getInstance();
        } catch (Exception ignore) {
        }

        return dict;
    }

    /**
     * The delay argument is read as an absolute wall-clock time in milliseconds, not a duration:
     * with delay = now + 60000 the job gets a minimum latency of 60000 ms and a deadline of 360000
     * ms, a five-minute window to run.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void scheduleNotification(Context context, int id, long delay, Notificator.NotificationType type) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.setTimeInMillis(delay);

        long now = System.currentTimeMillis();
        int jobId = jobIdForType(type);
        ComponentName serviceName = new ComponentName(context, "com.fenlerel.ixbeto.notifications.NotificatorJobService");
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);
        long jobDelay = scheduledTime.getTimeInMillis() - now;
        JobInfo.Builder constraints = builder.setMinimumLatency(jobDelay)
                .setOverrideDeadline(jobDelay + 5L * 60L * 1000L)
                .setPersisted(true);
        // If a job of this type is already pending it is kept and this request is dropped, so
        // calling again does not move an existing time.
        JobInfo job = scheduler.getPendingJob(jobId);

        if (job == null) {
            job = constraints.build();
            if (job != null) {
                scheduler.schedule(job);
            }
        }
    }

    /**
     * Builds an explicit broadcast to Notificator whose action is the type's enum name; the
     * install day comes from InstallInfo when the store is present, otherwise from DeviceInfo's
     * default.
     */
    private void sendNotification(JobParameters params, DeviceIdStore dict) {
        int jobId = params.getJobId();
        int requestCode = requestCodeForJobId(jobId);
        Enum<Notificator.NotificationType> type = typeForJobId(jobId);

        int install_day = (dict != null) ? InstallInfo.getInstallDay(this) : DeviceInfo.getDefaultInstallDay();

        Intent intent = new Intent(this, Notificator.class);
        intent.setAction(type.toString());
        intent.putExtra("INSTALL_DAY", install_day);
        intent.putExtra("not_used_request_code", requestCode);

        sendBroadcast(intent);
    }

    /**
     * Returns true only when the broadcast is deferred to the store's ready listener, telling
     * JobScheduler that work is still under way; when the store is already loaded the broadcast is
     * sent synchronously and false ends the job.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        DeviceIdStore dict = loadDictionary(this);

        if (dict != null) {
            sendNotification(params, dict);
        } else {
            // The listener captures params, so the deferred broadcast still uses this job's id and
            // type.
            DeviceIdStore.addListener(new DeviceIdStore.ReadyListener() {
                @Override
                public void onReady() {
                    DeviceIdStore dict = DeviceIdStore.getInstance();
                    NotificatorJobService.this.sendNotification(params, dict);
                }
            });
        }
        return dict == null;
    }

    /**
     * Returning false asks JobScheduler not to reschedule a job that is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
