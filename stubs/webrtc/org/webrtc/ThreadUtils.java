/* Stand-in for Google's WebRTC Android library class ThreadUtils, no media. */
package org.webrtc;

import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadUtils {
    /**
     * The one thread on which the stand-in calls every observer, handler and callback, as the
     * engine does on its own signalling thread. Never the caller's thread.
     */
    static final ScheduledExecutorService signalingThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /**
     * Runs the task later on the signalling thread. A callback that throws is logged, so one
     * failing observer does not stop the thread or later callbacks.
     */
    static void post(Runnable task) {
        signalingThread.execute(() -> runLogged(task));
    }

    static void runLogged(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            Logger.getLogger(ThreadUtils.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
