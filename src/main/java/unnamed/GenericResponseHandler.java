package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class GenericResponseHandler extends RequestHandler {
        @Override
        public final void handle(RequestData data, MilatroClient client) {
            client.executor.execute(
                    () -> {
                        handleResult(data);
                    });
        }

    /**
     * Looks up the StatusListener registered under requestId. An r of 0 means success; any other
     * value becomes a MilatroError carrying r and the server message. If r, requestId or message
     * cannot be read, the JSONException is logged and no listener is told.
     */
    public static void handleResult(RequestData data) {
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
                String message = data.getString("message");
                if (listener != null) {
                    listener.onError(new MilatroError(statusCode, message));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(GenericResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
