/*
 * Turns a server push about a conversation transferred to this agent into a ChatRequest of type
 * TRANSFER. handle posts the work to the client executor. handleTransfer parses the packet, builds
 * the request from convId, customerId, customerName and channelType, stores it in chatRequests
 * under convId, and only then reports it to the live-chat listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListener;

/**
 * A conversation is being transferred to this agent. Like ChatRequestHandler, but the request is
 * a TRANSFER, so accept and reject answer with CHAT_TRANSFER_RESPONSE.
 */
public final class ChatTransferFromServerHandler extends RequestHandler {

    public static void handleTransfer(RequestData data, MilatroClient client) {
        data.parseData();
        String convId = data.optString("convId");
        // A push without a convId is ignored.
        if (!JsonUtils.isBlank(convId)) {
            ChatRequest request = new ChatRequest();
            request.convId = convId;
            request.customerId = data.optString("customerId");
            // userId is this client's own user, the one the conversation is moving to.
            request.userId = client.getUserId();
            request.name = data.optString("customerName");
            request.channelType = ChannelType.getType(data.optInt("channelType"));
            request.requestType = ChatRequest.RequestType.TRANSFER;
            // The request is stored before the listener runs, so it is already in chatRequests
            // when the listener sees it. A second push with the same convId replaces the first.
            client.chatRequests.put(convId, request);
            LiveChatEventListener listener = client.liveChatEventListener;
            if (listener != null) {
                listener.onReceiveChatRequest(request);
            }
        }
    }

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleTransfer(data, client));
    }
}
