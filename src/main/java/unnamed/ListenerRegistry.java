package unnamed;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroObject;
import com.milatro.video.MilatroScreenCapture;

import java.util.concurrent.ConcurrentHashMap;

public final class ListenerRegistry {

    // The last request id handed out; it starts at the seconds elapsed since a fixed reference time
    public static int lastRequestId = (int) (System.currentTimeMillis() / 1000L) - 1394583259;
    public static final Integer defaultTimeoutMs = 45000;

    /**
     * These locks carry no state. They guard something only if every caller synchronizes on the
     * same one.
     */
    public static final Object counterLock = new Object();
    public static final Object sendLock = new Object();
    // Guards the connection state and the connection listener callbacks.
    public static final Object listenerLock = new Object();

    public static final ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Integer, MilatroObject> milatroObjects = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, MilatroScreenCapture> screenCaptures = new ConcurrentHashMap<>();
}
