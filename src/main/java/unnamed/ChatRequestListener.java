/*
 * Callback for the list of chat requests fetched after login. onSuccess forwards each request, in
 * list order, to the client's live-chat listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.util.List;

/**
 * Receives the chat requests loaded after an agent logs in and reports each one to the live-chat
 * listener, as a pushed request is. An empty list arrives as error -3 and is ignored.
 */
public final class ChatRequestListener extends CallbackListener {

    public final MilatroClient client;

    public ChatRequestListener(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object data) {
        // The cast is unchecked, so data is taken to be a List of ChatRequest. A null list or a
        // missing listener makes the call do nothing.
        List<ChatRequest> requests = (List<ChatRequest>) data;
        LiveChatEventListener listener = client.liveChatEventListener;
        if (requests != null && listener != null) {
            for (ChatRequest request : requests) {
                listener.onReceiveChatRequest(request);
            }
        }
    }
}
