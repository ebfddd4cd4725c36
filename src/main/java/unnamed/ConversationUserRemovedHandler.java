/*
 * Applies a server notice that a user was removed from a group conversation. handleUserRemoved
 * drops that user from the stored conversation's participants, queues database work on
 * client.databaseExecutor, and tells the change listener at once. When the removed user is the
 * current user, the conversation is deleted locally and a DELETE event goes out. Otherwise the
 * trimmed conversation is saved and an UPDATE event goes out.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationUserRemovedHandler extends RequestHandler {

    @Override
    public final void handle(RequestData data, final MilatroClient client) {
        client.executor.execute(() -> handleUserRemoved(data, client));
    }

    public static void handleUserRemoved(RequestData data, MilatroClient client) {
        data.parseData();

        try {
            final ChatDatabase db = ChatDatabase.getInstance(client.context);
            String convId = data.getString("groupId");
            data.getString("removedBy");
            String removedInfo = data.getString("removedInfo");

            if (removedInfo != null) {
                JSONObject jsonObject = new JSONObject(removedInfo);
                // optString gives an empty string when "user" is missing, so the id is never null
                // in the comparisons below.
                String removedUserId = jsonObject.optString("user");
                final Conversation conversation = db.getConversation(convId, client.getUserId());
                ChangeEventListener changeEventListener = client.changeEventListener;

                // If no conversation is stored for this convId and user, nothing changes and no
                // event is sent.
                if (conversation != null) {
                    List<User> participants = conversation.getParticipants();

                    for (int i = 0; i < participants.size(); i++) {
                        User user = participants.get(i);

                        if (removedUserId.equals(user.getUserId())) {
                            // Only the first match is removed, and the break stops the index loop
                            // right after the list shifts.
                            participants.remove(i);
                            client.databaseExecutor.execute(() -> db.deleteParticipants(convId, new String[]{removedUserId}));
                            break;
                        }
                    }

                    if (removedUserId.equals(client.getUserId())) {
                        client.databaseExecutor.execute(() -> deleteConversation(db, convId, client));

                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                        }
                        // The return skips the save and the UPDATE event, and the DELETE event
                        // carries the conversation already trimmed in memory.
                        return;
                    }

                    conversation.participants = participants;
                    client.databaseExecutor.execute(() -> db.updateConversation(conversation));

                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                    }
                }
            }
        } catch (JSONException e) {
            Logger.getLogger(ConversationUserRemovedHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Removes the conversation row and its messages for the current user, then every participant
     * row of convId whatever the user.
     */
    public static void deleteConversation(ChatDatabase db, String convId, MilatroClient client) {
        db.writableDatabase.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?",
                new String[]{convId, client.getUserId()});
        db.writableDatabase.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?",
                new String[]{convId, client.getUserId()});
        db.writableDatabase.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});
    }
}
