/*
 * Handles the response to a send-message request on the client executor. It looks up the
 * StatusListener by requestId and calls onSuccess when r is 0. Otherwise it calls onError with the
 * status code and the server's "message", falling back to a default text.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class SendMessageHandler extends RequestHandler {
    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleSendMessageResponse(data));
    }

    public static void handleSendMessageResponse(RequestData data) {
        data.parseData();

        try {
            int statusCode = data.getInt("r");
            int requestId = data.getInt("requestId");

            // A missing listener is not an error; the response is simply dropped after parsing.
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

            if (statusCode == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // The default is used when the parsed json is null or lacks "message", so a
                // failure is reported even without server text.
                String errorMessage = "Failed to send message";
                JSONObject jsonObject = data.json;

                if (jsonObject != null) {
                    errorMessage = jsonObject.optString("message", errorMessage);
                }

                if (listener != null) {
                    listener.onError(new MilatroError(statusCode, errorMessage));
                }
            }
        } catch (JSONException ex) {
            // Only a missing r or requestId reaches here, since those use getInt; the listener is
            // then never called.
            Logger.getLogger(SendMessageHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
