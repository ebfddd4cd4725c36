/*
 * Forwards a fetched Conversation to the live-chat listener's onTimeoutInQueue. Null data or a
 * missing listener does nothing.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

public final class TimeoutInQueueCallback extends CallbackListener {

    public final MilatroClient client;

    public TimeoutInQueueCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(Object data) {
        // data must be a Conversation or null, and any other type fails the cast.
        Conversation conversation = (Conversation) data;
        if (null != conversation) {
            LiveChatEventListener chatEventListener = client.liveChatEventListener;
            if (null != chatEventListener) {
                chatEventListener.onTimeoutInQueue(conversation);
            }
        }
    }
}
