/*
 * Stores a server-fetched conversation in the local ChatDatabase for the current user and reports
 * it to the given listener. The change is labelled UPDATE if a stored row already existed and
 * INSERT otherwise.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public final class ConversationUpdateCallback extends CallbackListener {

    public final MilatroClient client;
    public final String conversationId;
    public final ChangeEventListener listener;
    public final ChatDatabase database;

    public ConversationUpdateCallback(ChatDatabase database, String conversationId, MilatroClient client, ChangeEventListener listener) {
        this.database = database;
        this.conversationId = conversationId;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onSuccess(Object o) {
        Conversation conversation = (Conversation) o;
        // A conversation already stored locally is reported as an update, otherwise as an insert
        MilatroChange.Type type;
        // The existence check must run before the save below. Once saved, the conversation would
        // always be found, and every change would be labelled UPDATE.
        if (database.getConversation(conversationId, client.getUserId()) != null) {
            type = MilatroChange.Type.UPDATE;
        } else {
            type = MilatroChange.Type.INSERT;
        }
        database.saveConversation(conversation, client.getUserId());
        // Saving happens whether or not a listener was supplied.
        if (listener != null) {
            MilatroChange change = new MilatroChange(type, conversation);
            listener.onChangeEvent(change);
        }
    }
}
