/*
 * Reports the reply to a DTMF send to the status listener stored under requestId. It then removes
 * that listener, so a later reply with the same id finds none.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class SendDtmfHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleDtmfResult(data));
    }

    public static void handleDtmfResult(RequestData data) {
        data.parseData();

        try {
            int requestId = data.getInt("requestId");
            int r = data.getInt("r");
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

            // When no listener is registered, the reply is ignored and nothing is removed.
            if (listener != null) {
                if (r == 0)
                    listener.onSuccess();
                else
                    listener.onError(new MilatroError(r, "Failed to send a DTMF"));

                // Removal happens after the callback returns, so if the callback throws, the entry
                // stays.
                ListenerRegistry.statusListeners.remove(requestId);
            }
        } catch (JSONException e) {
            Logger.getLogger(SendDtmfHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
