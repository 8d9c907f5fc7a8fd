package app.auth

import androidx.annotation.MainThread
import c6.r1_2
import com.fenlerel.connect.client.connect.ConnectManager

@MainThread
internal object ConnectTaskQueue : (ConnectManager, Runnable?) -> r1_2 {
    private var cachedTask: r1_2? = null
    private val callbacks = ArrayList<Runnable>()
    private fun flushCallbacks() {
        cachedTask = null
        callbacks.flushPending()
    }

    override fun invoke(connect: ConnectManager, @MainThread runnable: Runnable?): r1_2 {
        if (runnable != null)
            callbacks += runnable

        return cachedTask ?: connect.launchAutoSignIn { flushCallbacks() }.also { cachedTask = it }
    }
}
