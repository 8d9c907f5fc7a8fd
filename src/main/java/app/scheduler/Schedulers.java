/*
 * Gives out the main-thread scheduler: a HandlerScheduler on the main Looper, built lazily in the
 * MainHolder class. It passes through the RxAndroidPlugins init hook once, then through the
 * override hook on every main() call.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;

public final class Schedulers {
    private static final Scheduler mainScheduler = RxAndroidPlugins.initMainThreadScheduler(new Callable<Scheduler>() {
        public Scheduler call() throws Exception {
            return MainHolder.mainScheduler;
        }
    });

    public static Scheduler main() {
        return RxAndroidPlugins.onMainThreadScheduler(mainScheduler);
    }

    private static final class MainHolder {
        static final Scheduler mainScheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
