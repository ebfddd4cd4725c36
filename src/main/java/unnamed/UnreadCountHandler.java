/*
 * Completes an unread-count request when the server replies, on the client executor. It reads the
 * result code r and requestId, and looks up the callback registered under that id. When r is 0 it
 * calls onSuccess with the total. Otherwise it calls onError with r as the error code.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Handles the reply to an unread-count request: "total" is the number of conversations with unread
 * messages, passed as an Integer to the CallbackListener stored under requestId.
 */
public final class UnreadCountHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleUnreadCount(data, client));
    }

    public static void handleUnreadCount(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            // A JSONException while reading the packet is logged, and then no callback runs.
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            // A reply whose requestId has no registered callback is read and then dropped.
            CallbackListener callback = client.callbackListeners.get(requestId);
            if (r == 0) {
                // A missing total counts as 0.
                Integer total = data.optInt("total");
                if (callback != null) {
                    callback.onSuccess(total);
                }
            } else {
                if (callback != null) {
                    callback.onError(new MilatroError(r, "Failed to get the unread count."));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(UnreadCountHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
