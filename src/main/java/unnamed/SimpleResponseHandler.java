/*
 * Completes the StatusListener registered under a reply's requestId on the client's executor: an r
 * of 0 calls onSuccess, and any other r calls onError with r and the server message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class SimpleResponseHandler extends RequestHandler {

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(
                () -> {
                    handleErrorResult(data);
                });
    }

    public static void handleErrorResult(RequestData data) {
        data.parseData();
        try {
            int statusCode = data.getInt("r");
            int requestId = data.getInt("requestId");
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
            if (statusCode == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // A missing message or a null json gives an empty text instead of throwing.
                    String message = data.json != null ? data.json.optString("message", "") : "";
                    listener.onError(new MilatroError(statusCode, message));
                }
            }
        } catch (JSONException ex) {
            // This is reached only when r or requestId cannot be read, and the listener is then
            // not told.
            Logger.getLogger(SimpleResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
