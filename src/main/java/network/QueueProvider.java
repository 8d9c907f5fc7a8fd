/*
 * A process-wide singleton: the queue is built on the first getRequestQueue call and then reused,
 * so all requests share one disk cache and one set of network threads.
 */
package network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.fenlerel.android.BaseApplication;

import java.io.File;

/**
 * The one Volley request queue of the app, created on first use. It is built on HurlStack
 * (HttpURLConnection) directly, as Volley.newRequestQueue also reaches for the Apache HTTP client
 * that the platform no longer has.
 */
public class QueueProvider {
    private static final QueueProvider instance = new QueueProvider();
    private RequestQueue queue;

    public static QueueProvider getInstance() {
        return instance;
    }

    /**
     * synchronized makes the null check and the creation one step, so two threads calling at once
     * still get the same queue. start() launches the dispatchers, without which added requests
     * would never run.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (queue == null) {
            File cacheDir = new File(BaseApplication.getInstance().getCacheDir(), "volley");
            queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }
}
