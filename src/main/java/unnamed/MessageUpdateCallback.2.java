package unnamed;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

/**
 * Helper callback used after an edit.
 */
public final class MessageUpdateCallback extends CallbackListener {
    public final Message message;
    public final ChangeEventListener listener;

    public MessageUpdateCallback(Message message, ChangeEventListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object obj) {
        Conversation conversation = (Conversation) obj;
        // An UPDATE for the conversation is sent only when the edited message is the
        // conversation's last message. Edits to older messages send nothing here.
        if (this.message.getId().equals(conversation.getLastMessage().getId()) &&
                this.listener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            this.listener.onChangeEvent(change);
        }
    }
}
