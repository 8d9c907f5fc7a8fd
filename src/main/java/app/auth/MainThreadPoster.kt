/*
 * Posts each connect request to the main handler, so ConnectTaskQueue and its unsynchronized state
 * are only called on the main thread. The Boolean is the post result, not whether the connect
 * succeeded.
 */
package app.auth

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import com.fenlerel.android.BaseApplication
import com.fenlerel.connect.client.connect.ConnectManager

/**
 * Moves the connect request over to the main thread.
 */
@AnyThread
object MainThreadPoster : (ConnectManager, Runnable?) -> Boolean {
    private fun invokeOnConnect(connect: ConnectManager, runnable: Runnable?) {
        ConnectTaskQueue.invoke(connect, runnable)
    }

    override fun invoke(connect: ConnectManager, @MainThread runnable: Runnable?): Boolean {
        return BaseApplication.mainHandler.post { invokeOnConnect(connect, runnable) }
    }
}
