/*
 * Callback for a conversation fetch that emits an UPDATE change only if the fetched conversation's
 * last message has the same id as the message it was built with.
 */
package unnamed;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class MessageUpdateCallback extends CallbackListener {
    public final ChangeEventListener listener;
    public final Message message;

    public MessageUpdateCallback(Message message, ChangeEventListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object o) {
        Conversation conversation = (Conversation) o;
        // The ids are compared with equals, so message.getId() must not be null. If the
        // conversation's last message is a different one, no event is sent.
        if (message.getId().equals(conversation.getLastMessage().getId())) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            if (listener != null) {
                listener.onChangeEvent(change);
            }
        }
    }
}
