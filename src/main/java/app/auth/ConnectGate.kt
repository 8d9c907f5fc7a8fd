/*
 * Lets any thread ask for a callback to run once the connection is up. invoke posts to the main
 * handler, and the gate's state is then touched only on the main thread. The first request starts
 * a connect through ConnectTaskQueue and queues its callback. Later requests queue too, until
 * onConnected marks the gate connected and flushes them; after that, callbacks run at once.
 */
package app.auth

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import com.fenlerel.android.BaseApplication
import com.fenlerel.connect.client.connect.ConnectManager

/**
 * Split phases:
 * - waiting for connection
 * - reacting to connection
 */

@AnyThread
object ConnectGate : (ConnectManager, Runnable?) -> Boolean {
    private var connectResult: Any? = null // null, the pending task, or Unit once connected

    private val pendingCallbacks = ArrayList<Runnable>()
    private fun runWhenConnected(runnable: Runnable?, connect: ConnectManager) {
        when (connectResult) {
            // it can set only from main thread so no need for synchronilazation
            // - call runnable, if any
            Unit -> runnable?.run()
            // - put runnable on callbacks
            null -> {
                if (runnable != null)
                    pendingCallbacks += runnable

                if (connectResult == null)
                    connectResult = ConnectTaskQueue.invoke(connect) { onConnected() }

            }
            // - connectResult is the pending task
            else -> {
                if (runnable != null)
                    pendingCallbacks += runnable
            }
        }
    }


    private fun onConnected() {
        connectResult = Unit
        flushPending(pendingCallbacks)
    }

    /**
     * Returns the handler's post result, so false means the request was never queued and its
     * runnable will not run.
     */
    override fun invoke(connect: ConnectManager, @MainThread runnable: Runnable?): Boolean {
        return BaseApplication.mainHandler.post { runWhenConnected(runnable, connect) }
    }
}
