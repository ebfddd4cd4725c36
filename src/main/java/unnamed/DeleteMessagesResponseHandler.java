/*
 * Handles the server's reply to a message-delete request on the client's executor. When r is 0, it
 * emits a DELETE change for each listed message still stored locally and removes those rows. If
 * the conversation's newest stored message was among them, it recomputes the conversation's last
 * message and text, saves the conversation and emits an UPDATE change. The StatusListener
 * registered under requestId is then told the outcome. If any required field cannot be read, a
 * JSONException is logged and the listener is not told.
 */
package unnamed;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeleteMessagesResponseHandler extends RequestHandler {

        @Override
        public final void handle(RequestData requestData, MilatroClient milatroClient) {
            milatroClient.executor.execute(() -> processDeleteMessages(requestData, milatroClient));
        }

    public static void processDeleteMessages(RequestData data, MilatroClient client) {
        data.parseData();
        try {
            int statusCode = data.getInt("r");
            int requestId = data.getInt("requestId");
            // The listener may be null when nothing was registered under requestId, and this
            // lookup leaves the registry entry in place.
            StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
            if (statusCode == 0) {
                ChatDatabase database = ChatDatabase.getInstance(client.context);
                String conversationId = data.getString("convId");

                ChangeEventListener changeListener = client.changeEventListener;
                JSONArray serverMessageIds = data.getArray("messageIds");
                // When JsonUtils.isEmptyArray reports the array empty, the database is left alone
                // and only the success call below runs.
                if (!JsonUtils.isEmptyArray(serverMessageIds)) {
                    String[] deletedMessageIds = new String[serverMessageIds.length()];
                    for (int i = 0; i < serverMessageIds.length(); i++) {
                        deletedMessageIds[i] = serverMessageIds.getString(i);
                        // Ids with no stored message raise no DELETE event, but they are still
                        // passed to the timestamp query and to the deletion.
                        Message deletedMessage = database.getMessage(conversationId, serverMessageIds.getString(i), client.getUserId());
                        if (deletedMessage != null) {
                            // The event carries the message as read before the deletion, so
                            // listeners still see its contents.
                            MilatroChange deleteChange = new MilatroChange(MilatroChange.Type.DELETE, deletedMessage);
                            if (changeListener != null) {
                                changeListener.onChangeEvent(deleteChange);
                            }
                        }
                    }
                    // This value is compared with latestTimestamp below. If they are equal, the
                    // conversation's newest stored message was among those deleted.
                    long latestDeletedTimestamp = database.getLatestServerCreatedAt(conversationId,client.getUserId(),deletedMessageIds);
                    // Newest server timestamp among the conversation's stored messages
                    String userId = client.getUserId();
                    // Runs before the deletion, so the deleted rows are still counted.
                    Cursor cursor = database.readableDatabase.rawQuery(
                            "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1",
                            new String[] {conversationId, userId});
                    long latestTimestamp;
                    // A null cursor or an empty result both give 0.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            latestTimestamp = cursor.getLong(0);
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        } else {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                            latestTimestamp = 0L;
                        }
                    } else {
                        latestTimestamp = 0L;
                    }
                    // Deleted here, not queued, so the last message below is read without them.
                    database.deleteMessagesById(conversationId, client.getUserId(), deletedMessageIds);
                    // For example, stored messages at 100, 200 and 300: deleting the 300 one gives
                    // 300 == 300, so the last message is recomputed. Deleting only the 200 one
                    // gives 200 != 300, so the conversation is left as it is.
                    if (latestDeletedTimestamp == latestTimestamp) {
                        Message newLastMessage =
                                database.getLatestMessage(conversationId, client.getUserId());
                        Conversation conversation =
                                database.getConversation(conversationId, client.getUserId());
                        if (conversation != null) {
                            if (newLastMessage != null) {
                                conversation.text = newLastMessage.getText();
                                conversation.lastMessage = newLastMessage;
                            } else {
                                // When no messages remain, the text is cleared and a new
                                // NOTIFICATION message from the current user becomes lastMessage,
                                // so the conversation always gets a lastMessage.
                                conversation.text = "";
                                Message lastMessage = new Message(Message.Type.NOTIFICATION);
                                lastMessage.sender = new User(client.getUserId());
                                conversation.lastMessage = lastMessage;
                            }
                            // The conversation row is written on databaseExecutor, so the UPDATE
                            // event below may be sent before that write finishes.
                            client.databaseExecutor.execute(
                                    () -> {
                                        database.updateConversation(conversation);
                                    });
                            if (changeListener != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                changeListener.onChangeEvent(change);
                            }
                        }
                    }
                }
                // Success is reported even when none of the ids were stored locally.
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // If the error reply has no message, getString throws, the exception is logged and
                // the listener gets no error.
                String message = data.getString("message");
                if (listener != null) {
                    listener.onError(new MilatroError(statusCode, message));
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(DeleteMessagesResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
