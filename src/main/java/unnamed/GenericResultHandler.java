/*
 * Reports a plain result reply to the status listener registered under its requestId in
 * ListenerRegistry.statusListeners. An r of 0 means success, and any other r becomes an error
 * carrying r.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class GenericResultHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleGenericResult(data));
    }

    public static void handleGenericResult(RequestData data) {
        data.parseData();

        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            // The listener is only read, not removed, so it stays in the registry after this
            // reply.
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Error"));
                }
            }
        } catch (JSONException e) {
            // A JSONException while reading the reply is logged, and no listener is called.
            Logger.getLogger(GenericResultHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
