/*
 * Handles a server reply to a conversation change request. handle schedules handleSetRoleResult on
 * client.executor. That method reports the result to the StatusListener stored under requestId
 * and, when r is 0, refetches the conversation named by convId through
 * ConversationChangeCallback2.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ConversationResponseHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                handleSetRoleResult(data, client);
            }
        });
    }

    public final void handleSetRoleResult(final RequestData data, final MilatroClient client) {
        data.parseData();
        try {
            final int r = data.getInt("r");
            final int requestId = data.getInt("requestId");

            final StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                // Read only after onSuccess. If reading convId fails, the caller has already been
                // told of success and the refetch does not happen.
                final String convId = data.getString("convId");

                client.getConversationFromServer(convId, new ConversationChangeCallback2(client));
            } else {
                if (listener != null) {
                    // Uses the server's message text when present and falls back to Error
                    // otherwise.
                    listener.onError(new MilatroError(r, data.json != null ? data.json.optString("message", "Error") : "Error"));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(ConversationResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
