/*
 * Passes a topic message to the connection listener's onTopicMessage, along with the sender id
 * taken from message.userId and the whole reply JSON. The handle method runs it on
 * milatroClient.executor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicMessageHandler extends RequestHandler {

    public static void handleTopicMessage(RequestData requestData, MilatroClient milatroClient) {
        requestData.parseData();
        MilatroConnectionListener connectionListener = milatroClient.connectionListener;
        // Without a connection listener, the reply is parsed and nothing else happens.
        if (connectionListener != null) {
            JSONObject jsonObject = requestData.json;
            try {
                // message must be present, or the failure is only logged. A missing userId gives
                // "".
                JSONObject messageObject = jsonObject.getJSONObject("message");
                String userId = messageObject.optString("userId", "");
                connectionListener.onTopicMessage(userId, jsonObject);
            } catch (JSONException ex) {
                Logger.getLogger(TopicMessageHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public final void handle(RequestData requestData, MilatroClient milatroClient) {
        milatroClient.executor.execute(() -> {
            handleTopicMessage(requestData, milatroClient);
        });
    }
}
