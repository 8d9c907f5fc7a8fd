package network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fenlerel.android.BaseApplication;

/**
 * The one Volley request queue of the app, created on first use.
 */
public class QueueProvider {
    private static final QueueProvider instance = new QueueProvider();
    private RequestQueue queue;

    public static QueueProvider getInstance() {
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(BaseApplication.getInstance());
        }
        return queue;
    }
}
