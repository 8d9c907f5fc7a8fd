package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import v4.r_2;

public final class Schedulers {
    /**
     * The main scheduler is taken from MainHolder inside the callable.
     */
    private static final r_2 mainScheduler = w4.a_2.d(new Callable<r_2>() {
        public r_2 call() throws Exception {
            return MainHolder.mainScheduler;
        }
    });

    public static r_2 main() {
        return w4.a_2.e(mainScheduler);
    }

    /**
     * The JVM initialises the holder class on first use, creating the main-thread Handler once.
     */
    private static final class MainHolder {
        static final r_2 mainScheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
