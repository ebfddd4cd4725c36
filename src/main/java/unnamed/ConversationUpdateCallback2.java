/*
 * Completion callback for a conversation fetch, as passed by MessageReportResponseHandler to
 * client.getConversationFromServer, which hands the fetched conversation on to the client's change
 * listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

/**
 * Forwards a fetched conversation to client.changeEventListener, if set, as an UPDATE change.
 */
public final class ConversationUpdateCallback2 extends CallbackListener {
    public final MilatroClient client;

    public ConversationUpdateCallback2(MilatroClient client) {
         this.client = client;
    }
    @Override
    public final void onSuccess(Object o) {
        // The cast throws ClassCastException if the result is not a Conversation.
        Conversation conversation = (Conversation) o;
        // The listener is read when the fetch completes, so it reflects the client's listener at
        // that point.
        ChangeEventListener changeEventListener = client.changeEventListener;
        if (changeEventListener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            changeEventListener.onChangeEvent(change);
        }
    }
}
