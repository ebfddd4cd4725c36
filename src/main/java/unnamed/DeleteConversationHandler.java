/*
 * Handles the server's reply to a conversation delete request. On a zero result code it removes
 * the conversation, its messages and its participant rows from the local ChatDatabase, raises a
 * DELETE change event and reports success to the status listener stored under the request id; on
 * any other code it reports a MilatroError instead. Parsing runs on client.executor and the SQL
 * deletes run separately on client.databaseExecutor.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class DeleteConversationHandler extends RequestHandler {

    /**
     * Conversation and message rows are limited to the current user, but participant rows are
     * removed for every user of the conversation.
     */
    public static void deleteConversationData(ChatDatabase db, String convId, MilatroClient client) {
        db.writableDatabase.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});
        db.writableDatabase.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});
        db.writableDatabase.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});
    }

    public static void deleteConversation(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            int r = data.getInt("r");
            int requestId = data.getInt("requestId");
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
            if (r == 0) {
                String convId = data.getString("convId");
                ChatDatabase db = ChatDatabase.getInstance(client.context);
                // Read before the delete is queued so the change event still carries the
                // conversation object.
                Conversation conv = db.getConversation(convId, client.getUserId());
                // Queued, not awaited: the change event and onSuccess below can fire before the
                // rows are gone.
                client.databaseExecutor.execute(() -> deleteConversationData(db, convId, client));

                ChangeEventListener changeListener = client.changeEventListener;
                if (changeListener != null) {
                    changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conv));
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to delete the conversation"));
                }
            }
        } catch (JSONException ex) {
            // A malformed reply is only logged; no listener is told of success or failure.
            Logger.getLogger(DeleteConversationHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> deleteConversation(data, client));
    }
}
