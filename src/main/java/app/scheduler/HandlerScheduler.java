/*
 * Runs RxJava tasks on the thread of an Android Handler. Each task first goes through
 * RxJavaPlugins.onSchedule and is then wrapped in a ScheduledRunnable, which runs it and also acts
 * as its Disposable by taking it off the Handler's queue. scheduleDirect posts that wrapper with a
 * delay. A worker from createWorker also sets itself as each Message's obj, so its dispose can
 * drop all of its pending tasks in one call.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Message;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;

final class HandlerScheduler extends Scheduler {
    /**
     * All workers created by this scheduler share this Handler, so their tasks share one queue and
     * one thread.
     */
    private final Handler handler;

    private static final class HandlerWorker extends Scheduler.Worker {
        /**
         * Volatile because dispose may be called from a thread other than the one that schedules.
         */
        private volatile boolean disposed;
        private final Handler handler;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            Objects.requireNonNull(run, "run == null");
            Objects.requireNonNull(unit, "unit == null");
            if (this.disposed) {
                return Disposables.disposed();
            }
            Runnable decoratedRun = RxJavaPlugins.onSchedule(run);
            ScheduledRunnable scheduled = new ScheduledRunnable(this.handler, decoratedRun);
            Message message = Message.obtain(this.handler, scheduled);
            // The worker is the message token, so removeCallbacksAndMessages(this) in dispose
            // finds every pending message this worker sent.
            message.obj = this;
            // The delay is cut to whole milliseconds, so 500 microseconds becomes 0 and the task
            // is queued to run as soon as possible.
            this.handler.sendMessageDelayed(message, unit.toMillis(delay));
            // Checked again because dispose may run on another thread between the first check and
            // sending. In that case the message is removed again and a disposed result is
            // returned.
            if (!this.disposed) {
                return scheduled;
            }
            this.handler.removeCallbacks(scheduled);
            return Disposables.disposed();
        }

        public boolean isDisposed() {
            return this.disposed;
        }

        public void dispose() {
            this.disposed = true;
            // Removes every message that still carries this worker as obj, which cancels every
            // task of this worker that has not started yet.
            this.handler.removeCallbacksAndMessages(this);
        }
    }

    private static final class ScheduledRunnable implements Runnable, Disposable {
        private final Runnable action;
        private volatile boolean disposed;
        private final Handler handler;

        ScheduledRunnable(Handler handler, Runnable action) {
            this.handler = handler;
            this.action = action;
        }

        public void run() {
            // Exceptions from the action are not rethrown on the Handler's thread. They are passed
            // to RxJavaPlugins.onError.
            try {
                this.action.run();
            } catch (Throwable t) {
                RxJavaPlugins.onError(t);
            }
        }

        public void dispose() {
            this.disposed = true;
            // Only pending posts of this runnable are removed; if the action is already running it
            // is not stopped.
            this.handler.removeCallbacks(this);
        }

        public boolean isDisposed() {
            return this.disposed;
        }
    }

    HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        Objects.requireNonNull(run, "run == null");
        Objects.requireNonNull(unit, "unit == null");
        Runnable decoratedRun = RxJavaPlugins.onSchedule(run);
        ScheduledRunnable scheduled = new ScheduledRunnable(this.handler, decoratedRun);
        // Posted with no token, so only the returned ScheduledRunnable's dispose can cancel it;
        // disposing a worker does not touch it.
        this.handler.postDelayed(scheduled, unit.toMillis(delay));
        return scheduled;
    }

    public Scheduler.Worker createWorker() {
        return new HandlerWorker(this.handler);
    }
}
