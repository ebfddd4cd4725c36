/*
 * Lazily creates one process-wide Volley RequestQueue. It uses double-checked locking on a
 * volatile field, and builds the queue from the application context rather than the caller's
 * context.
 */
package unnamed;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public final class VolleyRequestQueue {
    /**
     * volatile so a thread that reads a non-null value without the lock sees a fully constructed
     * object.
     */
    public static volatile VolleyRequestQueue instance;
    public final RequestQueue requestQueue;

    public VolleyRequestQueue(Context context) {
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static VolleyRequestQueue getInstance(Context context) {
        // The unlocked check skips synchronization after creation; the second check inside the
        // lock stops two racing threads from each building a queue.
        if (instance == null) {
            synchronized (VolleyRequestQueue.class) {
                if (instance == null) {
                    instance = new VolleyRequestQueue(context.getApplicationContext());
                }
            }
        }

        return instance;
    }
}
