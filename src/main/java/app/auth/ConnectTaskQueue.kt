/*
 * Shares one sign-in job among main-thread callers. Each invoke queues its runnable and returns
 * the cached job, launching a new one only when none is pending. When the job finishes, the cache
 * is cleared and the queued runnables are flushed, so the next call launches a fresh job.
 */
package app.auth

import androidx.annotation.MainThread
import kotlinx.coroutines.Job
import com.fenlerel.connect.client.connect.ConnectManager

@MainThread
internal object ConnectTaskQueue : (ConnectManager, Runnable?) -> Job {
    private var cachedTask: Job? = null
    private val callbacks = ArrayList<Runnable>()
    private fun flushCallbacks() {
        cachedTask = null
        flushPending(callbacks)
    }

    override fun invoke(connect: ConnectManager, @MainThread runnable: Runnable?): Job {
        if (runnable != null)
            callbacks += runnable

        return cachedTask ?: launchAutoSignIn(connect) { flushCallbacks() }.also { cachedTask = it }
    }
}
