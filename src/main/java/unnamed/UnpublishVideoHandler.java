/*
 * Handles the response to a request to unpublish a video track, on the client executor. The
 * StatusListener registered under requestId gets onSuccess when r is 0. Otherwise it gets onError
 * with the status code and the server message, or a default text when the response has none.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnpublishVideoHandler extends RequestHandler {
    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleUnpublishResponse(data));
    }

    public static void handleUnpublishResponse(RequestData data) {
        data.parseData();

        try {
            int statusCode = data.getInt("r");
            int requestId = data.getInt("requestId");

            // The listener is looked up by the same requestId key that MessageRequests puts into
            // outgoing payloads.
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);

            if (statusCode == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // Used when the parsed json is null or has no "message" key; optString with a
                // default never throws.
                String errorMessage = "Failed to unpublish the video track";
                JSONObject jsonObject = data.json;

                if (jsonObject != null) {
                    errorMessage = jsonObject.optString("message", errorMessage);
                }

                if (listener != null) {
                    listener.onError(new MilatroError(statusCode, errorMessage));
                }
            }
        } catch (JSONException ex) {
            // Reached when r or requestId is missing, because getInt throws; no callback is made.
            Logger.getLogger(UnpublishVideoHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
