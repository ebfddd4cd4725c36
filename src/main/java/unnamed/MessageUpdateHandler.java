/*
 * Finishes a message update request when the server replies. The status listener stored under the
 * request id is told of success or error. On success, the pending message gets a new update time,
 * is written to the database on the database executor, is announced to the change listener and is
 * refreshed with its conversation from the server.
 */
package unnamed;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public final class MessageUpdateHandler extends RequestHandler {
    /**
     * The row is matched on both the message id and the message's client id in the user_id column.
     */
    public static void updateMessage(MilatroClient client, Message message) {
        ChatDatabase db = ChatDatabase.getInstance(client.context);
        ContentValues values = ChatDatabase.messageToValues(message);
        db.writableDatabase.update("messages", values,
                "message_id = ? AND user_id = ?", new String[]{message.getId(), message.getClientId()});
    }

    @Override
    public final void handle(RequestData data, MilatroClient client) {
        client.executor.execute(() -> handleMessageResponse(data, client));
    }

    public final void handleMessageResponse(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            int r = data.getInt("r");
            // requestId is boxed so it can key both ListenerRegistry.statusListeners and
            // client.pendingMessages.
            Integer requestId = data.getInt("requestId");
            StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                Message message = client.pendingMessages.get(requestId);
                if (message != null) {
                    // updateAt is set before the write is queued, so the stored row carries the
                    // new time.
                    message.updateAt = System.currentTimeMillis();
                    client.databaseExecutor.execute(() -> updateMessage(client, message));
                    ChangeEventListener changeEventListener = client.changeEventListener;
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(change);
                    }
                    // The conversation is fetched even without a change listener;
                    // MessageUpdateCallback receives the message and the listener, which may be
                    // null.
                    client.getConversationFromServer(message.getConversationId(), new MessageUpdateCallback(message, changeEventListener));
                }
                // Only a successful reply removes the entry for requestId; on error it stays.
                client.pendingMessages.remove(requestId);
            } else {
                if (statusListener != null) {
                    // A reply without a message field throws here and goes to the catch, so
                    // onError is not called.
                    statusListener.onError(new MilatroError(r, data.getString("message")));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(MessageUpdateHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
}
