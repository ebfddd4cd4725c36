/*
 * Reads the status "r" from the reply's JSON and, only when it is 0, passes the boolean "exist" to
 * the listener registered under requestId; handle runs this on client.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckExistHandler extends RequestHandler {

    @Override
    public final void handle(RequestData requestData, MilatroClient client) {
        client.executor.execute(() -> {
            handleResponse(requestData, client);
        });
    }

    public static void handleResponse(RequestData requestData, MilatroClient client) {
        requestData.parseData();
        try {
            // Stays -1 when json is null or has no "r", so such a reply reaches no callback.
            Integer status = -1;
            JSONObject data = requestData.json;
            if (data != null) {
                status = data.optInt("r", -1);
            }
            Integer requestId = requestData.optInt("requestId");
            CallbackListener listener = client.callbackListeners.get(requestId);

            if (status == 0) {
                boolean exist = requestData.getBoolean("exist");
                if (listener != null) {
                    listener.onSuccess(exist);
                }
            }

        } catch (JSONException ex) {
            // A JSONException is only logged, so the listener then gets no callback.
            Logger.getLogger(CheckExistHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
