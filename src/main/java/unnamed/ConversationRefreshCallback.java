/*
 * Receives a conversation fetched from the server and republishes it to the client's change
 * listener as an UPDATE change. Nothing is sent when no listener is set, and this class adds no
 * onError override.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationRefreshCallback extends CallbackListener {

    public final MilatroClient client;

    public ConversationRefreshCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(Object o) {
        // The cast assumes the result object is a Conversation.
        Conversation conversation = (Conversation) o;
        ChangeEventListener changeEventListener = client.changeEventListener;
        if (changeEventListener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            changeEventListener.onChangeEvent(change);
        }
    }
}
