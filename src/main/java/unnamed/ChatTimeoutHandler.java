package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListener;

/**
 * Marks a cached chat request as timed out and notifies the live chat listener.
 */
public final class ChatTimeoutHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleChatTimeout(data, client));
    }

    public static void handleChatTimeout(RequestData data, MilatroClient client) {
        data.parseData();
        String convId = data.optString("convId");
        ChatRequest chatRequest;

        // A timeout for a convId that is not in client.chatRequests is ignored.
        if ((chatRequest = client.chatRequests.get(convId)) != null) {
            chatRequest.timedOut = true;
            // After chatRequest.timedOut is set, the same object is put back under its convId.
            client.chatRequests.put(convId, chatRequest);
            LiveChatEventListener liveChatListener = client.liveChatEventListener;

            if (liveChatListener != null) {
                liveChatListener.onTimeoutAnswerChat(chatRequest);
            }
        }
    }
}
