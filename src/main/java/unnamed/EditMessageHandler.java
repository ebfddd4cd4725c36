/*
 * Applies a message edit pushed by the server. handleEditMessage takes the new text from the JSON
 * in newContent and updates the stored message in memory. It then queues the database write on
 * client.databaseExecutor, sends an UPDATE event, and asks the server for the conversation so
 * MessageUpdateCallback can follow up.
 */
package unnamed;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class EditMessageHandler extends RequestHandler {

    @Override
    public final void handle(final RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleEditMessage(data, client));
    }

    public final void handleEditMessage(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            String convId = data.getString("convId");
            String msgId = data.getString("msgId");
            String newContent = data.getString("newContent");
            final ChatDatabase db = ChatDatabase.getInstance(client.context);

            // A blank newContent skips the edit and sends no event. Otherwise the string is JSON
            // and only its "content" field becomes the text, e.g. {"content":"hi"} sets text to
            // "hi".
            if (!JsonUtils.isBlank(newContent)) {
                newContent = new JSONObject(newContent).getString("content");
                final Message message = db.getMessage(convId, msgId, client.getUserId());

                // An edit for a message not stored locally for this user is dropped.
                if (message != null) {
                    message.text = newContent;
                    client.databaseExecutor.execute(() -> updateMessageInDb(db, message));
                    ChangeEventListener changeEventListener = client.changeEventListener;

                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                    }

                    // This fetch comes after the local UPDATE event and does not replace it.
                    client.getConversationFromServer(convId,
                            new MessageUpdateCallback(message, changeEventListener));
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(EditMessageHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Overwrites the stored row with all values from ChatDatabase.messageToValues, and runs on
     * client.databaseExecutor.
     */
    public static void updateMessageInDb(ChatDatabase db, Message message) {
        ContentValues values = ChatDatabase.messageToValues(message);
        db.writableDatabase.update("messages", values, "message_id = ? AND user_id = ?",
                new String[]{message.getId(), message.getClientId()});
    }
}
