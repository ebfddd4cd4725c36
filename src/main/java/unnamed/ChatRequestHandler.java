/*
 * Turns a chat request packet from the server into a ChatRequest, records it in the client's
 * chatRequests map keyed by conversation id, and passes it to the live-chat listener if one is
 * set. handle() runs this on the client's executor. Packets with a blank conversation id are
 * ignored, and a repeated id replaces the earlier entry.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class ChatRequestHandler extends RequestHandler {

    public static void handleChatRequest(RequestData packet, MilatroClient client) {
        packet.parseData();
        try {
            final String convId = packet.getString("convId");
            if (!JsonUtils.isBlank(convId)) {
                final String customerId = packet.optString("customerId");
                final String customerName = packet.optString("customerName");
                // The numeric channel code from the packet is mapped through ChannelType.getType.
                final ChannelType channelType = ChannelType.getType(packet.optInt("channelType"));
                final ChatRequest request = new ChatRequest();
                request.convId = convId;
                request.customerId = customerId;
                // userId is the local user's id from the client, not a packet field.
                request.userId = client.getUserId();
                request.name = customerName;
                request.channelType = channelType;
                // Stored before the listener runs, so the request is already in chatRequests
                // during onReceiveChatRequest.
                client.chatRequests.put(convId, request);
                LiveChatEventListener listener = client.liveChatEventListener;
                if (listener != null) {
                    listener.onReceiveChatRequest(request);
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(ChatRequestHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(RequestData packet, MilatroClient milatroClient) {
        milatroClient.executor.execute(() -> handleChatRequest(packet, milatroClient));
    }
}
