/*
 * Handles a status reply by passing it to the client's executor, which parses it and reports to
 * the StatusListener registered under its requestId. It calls onSuccess when r is 0, and otherwise
 * onError with r and the packet's message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class StatusResponseHandler2 extends RequestHandler {
    @Override
    public final void handle(final RequestData packet, final MilatroClient milatroClient) {
        milatroClient.executor.execute(() -> dispatchStatus(packet));
    }

    public static void dispatchStatus(RequestData packet) {
        packet.parseData();
        try {
            // A missing r or requestId throws a JSONException, which is logged, and no listener is
            // called.
            final int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    String message = "";
                    if (packet.json != null) {
                        // The message falls back to "" when the packet has no JSON or no message
                        // field.
                        message = packet.json.optString("message", "");
                    }
                    statusListener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(StatusResponseHandler2.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
