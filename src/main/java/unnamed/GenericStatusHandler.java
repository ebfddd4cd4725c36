/*
 * Turns a status response into a callback on the StatusListener registered under its requestId. r
 * equal to 0 calls onSuccess; any other value calls onError with that code and the server message.
 * The work runs on the client executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class GenericStatusHandler extends RequestHandler {
    @Override
    public final void handle(final RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleStatusResponse(data));
    }

    public static void handleStatusResponse(RequestData data) {
        data.parseData();

        try {
            int statusCode = data.getInt("r");
            int requestId = data.getInt("requestId");

            // A response whose requestId has no registered listener is parsed and then ignored.
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

            if (statusCode == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // In the error case "message" is required: if it is absent, getString throws,
                    // the error is logged, and the listener is never told.
                    listener.onError(new MilatroError(statusCode, data.getString("message")));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(GenericStatusHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
