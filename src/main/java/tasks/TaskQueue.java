/*
 * Two independent mechanisms share the object's monitor: the held list, which unblock releases,
 * and a one-shot flag, which unlock sets and lock consumes.
 */
package tasks;

import com.fenlerel.android.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds tasks back until unblock() is called, then runs them all on the main thread; lock()
 * waits for an unlock() from another thread.
 */
public class TaskQueue {
    private final List<Runnable> held = new ArrayList<>();
    private boolean unlocked;

    public synchronized void add(Runnable task) {
        held.add(task);
    }

    public synchronized void unblock() {
        for (Runnable task : held) {
            BaseApplication.mainHandler.post(task);
        }
        // Posting keeps the order in which tasks were added. Clearing means tasks added afterwards
        // wait for the next unblock.
        held.clear();
    }

    /** Waits until another thread calls unlock(). */
    public synchronized void lock() {
        while (!unlocked) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
        // Resetting the flag consumes the unlock, so each unlock lets one lock through. An unlock
        // made before lock lets it return at once.
        unlocked = false;
    }

    public synchronized void unlock() {
        unlocked = true;
        notifyAll();
    }
}
