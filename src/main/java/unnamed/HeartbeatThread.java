/*
 * Watchdog loop that wakes every 15 s and closes the connection's streams once it is ready and its
 * startTime is older than defaultTimeoutMs plus 15000 ms. It runs until running is false, and an
 * interrupt is only logged.
 */
package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class HeartbeatThread extends Thread {

    public IoThread connection;
    public boolean running = false;

    @Override
    public void run() {
        this.running = true;
        while (running) {
            if (this.connection != null && this.connection.isReady()) {
                long diff = System.currentTimeMillis() - this.connection.startTime;
                long timeout = ListenerRegistry.defaultTimeoutMs + 15000;
                if (diff > timeout) {
                    this.connection.closeStreams();
                }
            }
            try {
                Thread.sleep(5000 * 3); // 5 seconds * 3
            } catch (InterruptedException | IllegalArgumentException ex) {
                Logger.getLogger(HeartbeatThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
