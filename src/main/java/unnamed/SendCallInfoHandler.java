/*
 * Reports the server's reply to a sent call-info message to the status listener registered under
 * requestId. An r of 0 calls onSuccess, and any other r calls onError with code r and a fixed
 * text.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class SendCallInfoHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleSendCallInfoResult(data));
    }

    public static void handleSendCallInfoResult(RequestData data) {
        data.parseData();

        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            // The listener is left in ListenerRegistry.statusListeners after it is called.
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to send call info."));
                }
            }
        } catch (JSONException e) {
            // A JSONException while reading the reply is logged, and no listener is called.
            Logger.getLogger(SendCallInfoHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
