/*
 * execute and start both submit doInBackground to AppUtils.backgroundExecutor, and every call
 * submits the work again. doInBackground passes through runInBackground and runTask to the
 * runnable, so a subclass may override any step. The no-argument constructor leaves the runnable
 * null, so such a subclass must override one of those steps.
 */
package tasks;

import java.util.concurrent.Executor;

import util.AppUtils;

/**
 * Work that runs once on a background thread: the given runnable, or doInBackground of a subclass.
 */
public class BackgroundTask {
    private final Runnable work;

    public BackgroundTask() {
        this(null);
    }

    public BackgroundTask(Runnable work) {
        this.work = work;
    }

    protected void doInBackground() {
        runInBackground();
    }

    protected void runInBackground() {
        runTask();
    }

    protected void runTask() {
        work.run();
    }

    public void execute() {
        start();
    }

    public void start() {
        executeOnExecutor(AppUtils.backgroundExecutor);
    }

    public void executeOnExecutor(Executor executor) {
        executor.execute(this::doInBackground);
    }
}
