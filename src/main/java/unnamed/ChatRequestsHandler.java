package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads pending chat requests from a server reply, caches each one by convId in client.chatRequests and
 * returns the list to the request callback.
 */
public final class ChatRequestsHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleChatRequests(data, client));
    }

    public static void handleChatRequests(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            CallbackListener callbackListener = client.callbackListeners.get(requestId);
            List<ChatRequest> chatRequestList = new ArrayList<>();

            // There are three outcomes. If r != 0, onError gets r. If r == 0 and
            // JsonUtils.isEmptyArray is true, onError gets code -3. Otherwise onSuccess gets the list.
            if (r == 0) {
                JSONArray requestsArr = data.getArray("chatRequests");

                if (!JsonUtils.isEmptyArray(requestsArr)) {
                    for (int i = 0; i < requestsArr.length(); i++) {
                        JSONObject object = requestsArr.getJSONObject(i);
                        String convId = object.optString("convId");
                        String customerId = object.optString("customerId");
                        String requestType = object.optString("type");
                        String name = object.optString("customerName");
                        ChannelType channelType = ChannelType.getType(object.optInt("channelType"));
                        ChatRequest chatRequest = new ChatRequest();
                        chatRequest.convId = convId;
                        chatRequest.customerId = customerId;
                        chatRequest.userId = client.getUserId();
                        chatRequest.name = name;
                        chatRequest.channelType = channelType;

                        // Only the type "transfer" sets a request type. Any other value leaves
                        // chatRequest.requestType as the field initializer set it.
                        if (requestType.equals("transfer")) {
                            chatRequest.requestType = ChatRequest.RequestType.TRANSFER;
                        }

                        chatRequestList.add(chatRequest);
                        // A later request with the same convId replaces the earlier one in
                        // client.chatRequests.
                        client.chatRequests.put(convId, chatRequest);
                    }

                    // The callback runs once, after the whole array is processed. A JSONException
                    // on any entry ends the loop, and the callback is never called.
                    if (callbackListener != null) callbackListener.onSuccess(chatRequestList);

                    return;
                }

                if (callbackListener != null) {
                    callbackListener.onError(new MilatroError(-3, "No chat request found."));
                }

                return;
            }

            if (callbackListener != null) {
                callbackListener.onError(new MilatroError(r, "Failed to load chat request"));
            }

        } catch (JSONException e) {
            Logger.getLogger(ChatRequestsHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
