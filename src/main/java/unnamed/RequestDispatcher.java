package unnamed;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker thread that takes requests from incomingQueue one at a time and either sends them through
 * connection or parks them in pendingQueue. This class only adds to pendingQueue and never
 * drains it.
 */
final public class RequestDispatcher extends Thread {

    // Sử dụng LinkedBlockingQueue để lưu các request
    public final LinkedBlockingQueue<RequestData> incomingQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<RequestData> pendingQueue = new LinkedBlockingQueue<>();
    public boolean running = false;
    public final MilatroClient client;
    public IoThread connection;

    public RequestDispatcher(MilatroClient client) {
        this.client = client;
    }

    /**
     * The queue is unbounded, so put only waits if the thread is interrupted. In that case the
     * request is logged and dropped.
     */
    public final void enqueue(RequestData requestData) {
        try {
            this.incomingQueue.put(requestData);
        } catch (InterruptedException ex) {
            Logger.getLogger(RequestDispatcher.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    final public void run() {
        // A second call to run on the same instance returns at once, so only one loop drains the
        // queue.
        if (running) {
            return;
        }
        running = true;
        while (running) {
            try {
                RequestData requestData = incomingQueue.take();
                // A request is sent directly only when a connection exists and the client reports
                // connected. Everything else waits in pendingQueue.
                if (connection == null || !client.isConnected()) {
                    // Only authentication requests may go out before the client is connected
                    if (requestData.serviceId == CommandType.AUTHEN.code) {
                        // An authentication request still waits in pendingQueue while the connection
                        // is missing or not ready.
                        if (connection != null && connection.isReady()) {
                            connection.send(requestData);
                        } else {
                            pendingQueue.put(requestData);
                        }
                    } else {
                        pendingQueue.put(requestData);
                    }
                } else {
                    connection.send(requestData);
                }
            } catch (InterruptedException ex) {
                // An interrupt is logged and the loop goes on, because running stays true.
                Logger.getLogger(RequestDispatcher.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
