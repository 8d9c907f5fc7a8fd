package tasks;

import com.fenlerel.android.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds tasks back until unblock() is called, then runs them all on the main thread.
 */
public class TaskQueue {
    private final List<Runnable> held = new ArrayList<>();

    public synchronized void add(Runnable task) {
        held.add(task);
    }

    public synchronized void unblock() {
        for (Runnable task : held) {
            BaseApplication.mainHandler.post(task);
        }
        held.clear();
    }
}
