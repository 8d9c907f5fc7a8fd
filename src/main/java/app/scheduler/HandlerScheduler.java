package app.scheduler;

import android.os.Handler;
import android.os.Message;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import v4.r_2;

import y4.c_2;

/**
 * Runs work on the thread of the Handler it was given.
 */
final class HandlerScheduler extends r_2 {
    private final Handler handler;

    private static final class HandlerWorker extends r_2.b_2 {
        private volatile boolean disposed;
        private final Handler handler;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        /**
         * disposed is checked again after posting, because dispose on another thread can run in
         * between. The queued message is then removed. message.obj is set to this worker, so
         * removeCallbacksAndMessages(this) in dispose drops every message the worker posted.
         */
        public y4.b_2 c(Runnable run, long delay, TimeUnit unit) {
            Objects.requireNonNull(run, "run == null");
            Objects.requireNonNull(unit, "unit == null");
            if (this.disposed) {
                return c_2.a();
            }
            Runnable decoratedRun = q5.a_2.s(run);
            ScheduledRunnable scheduled = new ScheduledRunnable(this.handler, decoratedRun);
            Message message = Message.obtain(this.handler, scheduled);
            message.obj = this;
            this.handler.sendMessageDelayed(message, unit.toMillis(delay));
            if (!this.disposed) {
                return scheduled;
            }
            this.handler.removeCallbacks(scheduled);
            return c_2.a();
        }

        public boolean d() {
            return this.disposed;
        }

        public void dispose() {
            this.disposed = true;
            this.handler.removeCallbacksAndMessages(this);
        }
    }

    private static final class ScheduledRunnable implements Runnable, y4.b_2 {
        private final Runnable action;
        private volatile boolean disposed;
        private final Handler handler;

        ScheduledRunnable(Handler handler, Runnable action) {
            this.handler = handler;
            this.action = action;
        }

        public void run() {
            // Exceptions from the action are not rethrown on the Handler's thread. They are passed
            // to q5.a_2.q.
            try {
                this.action.run();
            } catch (Throwable t) {
                q5.a_2.q(t);
            }
        }

        /**
         * Removes only this runnable's pending post. A run that has already started keeps going.
         */
        public void dispose() {
            this.disposed = true;
            this.handler.removeCallbacks(this);
        }

        public boolean d() {
            return this.disposed;
        }
    }

    HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    /**
     * No disposed state is kept here. The delay is truncated to milliseconds, so 500 microseconds
     * posts with a delay of 0.
     */
    public y4.b_2 c(Runnable run, long delay, TimeUnit unit) {
        Objects.requireNonNull(run, "run == null");
        Objects.requireNonNull(unit, "unit == null");
        Runnable decoratedRun = q5.a_2.s(run);
        ScheduledRunnable scheduled = new ScheduledRunnable(this.handler, decoratedRun);
        this.handler.postDelayed(scheduled, unit.toMillis(delay));
        return scheduled;
    }

    /**
     * Each worker shares the Handler but removes only its own messages.
     */
    public r_2.b_2 a() {
        return new HandlerWorker(this.handler);
    }
}
